/*
 * Pairs a web channel URL with the label shown for it.
 */
package com.zenvevo.mobile.model

data class WebChannelParam(
    val url: String,
    val label: String,
)
