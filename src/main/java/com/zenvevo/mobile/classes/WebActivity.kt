/*
 * Shows a web page inside the app, or hands it to an external app, and catches in-page links to
 * mail, bitcoin and app-store addresses. Callers use the static openWebView overloads, which check
 * connectivity and then either start this activity with the URL as intent data or open a browser.
 * onCreate builds a JavaScript-enabled WebView and attaches progress and navigation clients. It
 * then reads the title and optional JSON extra, and the page load starts last. When a page
 * finishes, that JSON can fill a promo-code field through injected JavaScript, and closing goes
 * through WebAppInterface.
 */
package com.zenvevo.mobile.classes

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import com.zenvevo.AVTMobile.App
import com.zenvevo.AVTMobile.R
import com.zenvevo.AVTMobile.activities.BaseActivity
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics
import com.zenvevo.AVTMobile.utils.DialogUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class WebActivity : BaseActivity() {

    companion object {
        /**
         * Request code shared by the in-app and browser launches, so the caller's onActivityResult
         * can match either one.
         */
        const val REQUEST_CODE = 3244
        const val TARGET_KEY = "target"
        const val TARGET_WEBVIEW = "webview"
        const val TARGET_BROWSER = "browser"
        /**
         * Intent extra key for a JSON string that onPageFinished reads once the page has loaded.
         */
        const val EXTRA_ADDITIONAL_DATA = "extra_additional_data"

        @JvmStatic
        fun openWebView(activity: Activity, urlToOpen: String, label: String?, target: String) {
            openWebView(activity, Uri.parse(urlToOpen), label, target)
        }

        @JvmStatic
        fun openWebView(activity: Activity, urlToOpen: String, label: String?, target: String, additionalData: String?) {
            openWebView(activity, Uri.parse(urlToOpen), label, target, additionalData)
        }

        @JvmStatic
        fun openWebView(activity: Activity, urlToOpen: Uri, label: String?, target: String) {
            openWebView(activity, urlToOpen, label, target, null)
        }

        /**
         * Every other overload ends here. A target matching neither TARGET_WEBVIEW nor
         * TARGET_BROWSER falls through both branches and opens nothing.
         */
        @JvmStatic
        fun openWebView(activity: Activity, urlToOpen: Uri, label: String?, target: String, additionalData: String?) {

            val app = App.getInstance()
            // When offline, only the dialog is shown and nothing is launched, whatever the target.
            if (!app.isOnline){
                DialogUtils.showOfflineDialog(activity)
                return
            }
            if (TARGET_WEBVIEW == target) {
                val intent = Intent(activity, WebActivity::class.java)
                intent.data = urlToOpen
                if (null != label) {
                    // The key "title" must match the one onCreate reads from the extras.
                    intent.putExtra("title", label)
                }
                if (null != additionalData) {
                    intent.putExtra(EXTRA_ADDITIONAL_DATA, additionalData)
                }
                activity.startActivityForResult(intent, REQUEST_CODE)
            } else if (TARGET_BROWSER == target) {
                openBrowser(activity, urlToOpen)
            }
        }

        @JvmStatic
        fun openBrowser(activity: Activity, urlToOpen: Uri) {
            // If no app can handle ACTION_VIEW for the URI, the exception is logged and a toast is
            // shown instead of crashing.
            try {
                activity.startActivityForResult(Intent(Intent.ACTION_VIEW,
                        urlToOpen), REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                AvtGoogleAnalitics.trackException(e, "WebActivity")
                Toast.makeText(activity, activity.getString(R.string.no_browser_warning), Toast.LENGTH_LONG).show()
            }

        }

        /**
         * The address and cc are each wrapped in a one-element array. An empty cc therefore still
         * yields an array holding one empty string.
         */
        private fun newEmailIntent(address: String, subject: String, body: String, cc: String): Intent {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
            intent.putExtra(Intent.EXTRA_TEXT, body)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_CC, arrayOf(cc))
            // The message/rfc822 type limits the chooser to apps that handle e-mail messages.
            intent.type = "message/rfc822"
            return intent
        }
    }

    private var title: String? = null
    /**
     * Set from the intent extras before the first page finishes, so onPageFinished can see it.
     */
    private var additionalData: String? = null
    private lateinit var webAppInterface: WebAppInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, so this order is required.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS)
        setContentView(R.layout.activity_web)

        configureToolbar(R.id.webView_toolbar, R.mipmap.toolbar_close)

        // Created before createView, because createView registers this object with the WebView.
        webAppInterface = WebAppInterface(this@WebActivity)

        val webView: WebView = createView()

        findViewById<FrameLayout>(R.id.webView_container).addView(webView)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView , newProgress: Int) {
                // Page progress runs from 0 to 100, while the window progress bar runs from 0 to
                // 10000. For example, 45 becomes 4500.
                this@WebActivity.setProgress(newProgress * 100)
            }
        }

        webView.webViewClient = object : WebViewClient() {

            /**
             * Notify the host application that an SSL error occurred while loading a
             * resource. The host application must call either handler.cancel() or
             * handler.proceed(). Note that the decision may be retained for use in
             * response to future SSL errors. The default behavior is to cancel the
             * load.
             *
             * @param view The WebView that is initiating the callback.
             * @param handler An SslErrorHandler object that will handle the user's
             * response.
             * @param error The SSL error object.
             */
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError?) {
                // Any certificate error stops the load, and no prompt is shown to proceed.
                handler.cancel()
            }


            /**
             * Notify the host application that a page has finished loading. This method
             * is called only for main frame. When onPageFinished() is called, the
             * rendering picture may not be updated yet. To get the notification for the
             * new Picture, use [WebView.onNewPicture].

             * @param view The WebView that is initiating the callback.
             * @param url The url of the page.
             */
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // device with min. version 4.4 can handle JavaScript in Web-View
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && additionalData != null) {
                    val dataInfo: JSONObject
                    try {
                        // Text that is not valid JSON ends the callback silently.
                        dataInfo = JSONObject(additionalData)
                    } catch (e: JSONException) {
                        //can't handle bad data
                        return
                    }

                    // Data without "for" (or without "code") is left alone.
                    val purpose = dataInfo.optString("for")
                    if (purpose == "redeem_your_code" && dataInfo.has("code")) {
                        // execute some JavaScript code
                        val code = dataInfo.getString("code")
                        // JSONObject.quote turns the code into an escaped string literal. For
                        // {"for":"redeem_your_code","code":"AB12"}, the script sets the promo_code
                        // element's value to "AB12".
                        val func = "document.getElementById(\"promo_code\").value = ${JSONObject.quote(code)};"
                        webView.evaluateJavascript(func, ValueCallback<String> {
                            // called after receiving the return value from javascript
                        })
                    }
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // MailTo.parse splits the address into fields, and a missing field becomes an
                // empty string before the intent is built.
                if (url.startsWith("mailto:")) {
                    val mailTo = MailTo.parse(url)
                    val intent = newEmailIntent(mailTo.to ?: "", mailTo.subject ?: "", mailTo.body ?: "", mailTo.cc ?: "")
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        AvtGoogleAnalitics.trackException(e, "WebActivity")
                    }
                    // Reloads the current page so the view stays as it was after the mail app is
                    // launched.
                    view.reload()
                    return true
                } else if (url.startsWith("bitcoin:")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // FLAG_ACTIVITY_NEW_TASK and the chooser let the user pick a wallet app.
                        // Any failure is only printed.
                        view.context.startActivity(Intent.createChooser(intent, "Open with"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (url.startsWith("market:") || url.contains("play.google.com")) {
                    val marketIntent = Intent(Intent.ACTION_VIEW)
                    marketIntent.data = Uri.parse(url)
                    try {
                        startActivity(marketIntent)
                    } catch (e: ActivityNotFoundException) {
                        AvtGoogleAnalitics.trackException(e, "WebActivity")
                    }
                } else {
                    // Other URLs are loaded again in this same WebView instead of leaving the app.
                    view.loadUrl(url)
                }
                // Returning true tells the WebView this method handled every URL itself, so every
                // branch above is final.
                return true
            }
        }

        val extras = intent.extras
        if (null != extras) {
            val title = extras.getString("title")
            if (null != title) {
                if (null != supportActionBar) {
                    // The stored title keeps its case, while the toolbar shows it in upper case
                    // using Locale.ROOT, so the result does not depend on the device language.
                    this.title = title
                    supportActionBar!!.title = title.uppercase(Locale.ROOT)

                }
            }
            additionalData = extras.getString(EXTRA_ADDITIONAL_DATA)
        }
        // Loading starts last, after the clients and additionalData are set, so callbacks for this
        // page see them.
        webView.loadUrl(intent.data.toString())
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createView(): WebView {
        // on API 21 and 22 the WebView is built from a fresh configuration context
        val webView: WebView = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // On API 21 and 22 the WebView gets a context made from an empty Configuration. Other
            // versions use the activity itself.
            WebView(this.createConfigurationContext(Configuration()))
        } else {
            WebView(this)
        }
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // Every request from this view sends the app-wide user agent from App.
        webSettings.userAgentString = App.getInstance().userAgent

        // Pages can call the interface's @JavascriptInterface methods as window.AndroidAvtMobile,
        // for example to close this activity.
        webView.addJavascriptInterface(webAppInterface, "AndroidAvtMobile")

        return webView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's close icon arrives as the home item and follows the same path as the back
        // button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back never navigates the WebView's history. It always goes through the JavaScript
        // interface, which finishes this activity.
        webAppInterface.finishWebView()
    }
}
