/*
 * Guesses a file name from a URL alone, with no Content-Disposition header.
 */
package com.zenvevo.mobile.util

import android.webkit.MimeTypeMap
import android.webkit.URLUtil

internal object FileUtil {
    fun guessFileNameFromUrl(url: String): String {
        return URLUtil.guessFileName(
            url,
            null,
            MimeTypeMap.getFileExtensionFromUrl(url)
        )
    }
}
