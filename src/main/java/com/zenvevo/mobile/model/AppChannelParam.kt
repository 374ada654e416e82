/*
 * Wraps the app screen that an app channel bundle resolved to.
 */
package com.zenvevo.mobile.model

data class AppChannelParam(val screen: AppScreen)
