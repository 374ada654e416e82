/*
 * Parses Bundle extras into web or app channel targets, returning null when a required value is
 * missing or unusable.
 */
package com.zenvevo.mobile.model

import android.os.Bundle

fun Bundle.handleWebChannel(): WebChannelParam? {
    return getString(Key.URL.toLowercase())?.let { url ->
        getString(Key.LABEL.toLowercase())?.let { label ->
            return if (url.isNotEmpty() && label.isNotEmpty()) {
                WebChannelParam(url, label)
            } else null
        }
    }
}

fun Bundle.handleAppChannel(): AppChannelParam? {
    return getString(Key.URL.toLowercase())?.let {
        // For example, "top_up" yields TOP_UP, and an unknown name yields null.
        val screen = AppScreen.values().firstOrNull { screen ->
            screen.name.equals(it, ignoreCase = true)
        }
        screen?.let { AppChannelParam(screen = it) }
    }
}
