package com.zenvevo.mobile.classes

import android.content.Context
import android.webkit.JavascriptInterface

/** Instantiate the interface and set the context  */
class WebAppInterface(private val mContext: Context) {

    /**
     * Both overloads finish the activity; the status passed in is not used.
     */
    private val paymentStatus = "error"

    /** Close the hosting WebActivity  */
    @JavascriptInterface
    fun finishWebView() {
        finishWebView(paymentStatus)
    }

    @JavascriptInterface
    fun finishWebView(status: String?) {
        (mContext as WebActivity).finish()
    }
}
