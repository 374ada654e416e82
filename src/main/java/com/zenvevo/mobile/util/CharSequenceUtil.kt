/*
 * Extension functions that wrap a CharSequence in a new SpannableString with one style span over
 * its whole length, bold or normal.
 */
package com.zenvevo.mobile.util

import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan

fun CharSequence.makeTextBold(): SpannableString {
    val spannable = SpannableString(this)
    spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, 0)
    return spannable
}

fun CharSequence.makeTextNormal(): SpannableString {
    val spannable = SpannableString(this)
    spannable.setSpan(StyleSpan(Typeface.NORMAL), 0, spannable.length, 0)
    return spannable
}
