package com.zenvevo.mobile.model

/**
 * Keys of the push payload's extras.
 */
enum class Key {
    URL, LABEL;

    /**
     * The extra's key is the constant's name in lower case: URL gives "url".
     */
    fun toLowercase() = name.lowercase()
}
