/*
 * Pairs a cache-age option with its size text and matching files; each option carries a string
 * resource ID for its label.
 */
package com.zenvevo.mobile.clearCache

import com.zenvevo.AVTMobile.R
import java.io.File

data class ClearCacheItem(
    val clearCacheOption: ClearCacheOption,
    var size: String? = null,
    val files: MutableList<File> = mutableListOf()
){
    enum class ClearCacheOption(val stringRes: Int){
        OLDER_THAN_WEEK(R.string.older_than_week),
        OLDER_THAN_MONTH(R.string.older_than_month),
        OLDER_THAN_3_MONTH(R.string.older_than_3_months)
    }
}
