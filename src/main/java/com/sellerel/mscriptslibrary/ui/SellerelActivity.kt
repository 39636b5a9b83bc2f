package com.sellerel.mscriptslibrary.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.sellerel.mscriptslibrary.delivery.FlybuyPlugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * The program's start: shows the page given in the intent's extra "url" in a WebView, and lets
 * the page call FlybuyPlugin through the JavaScript interface "FlybuyPlugin".
 */
class SellerelActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var flybuyPlugin: FlybuyPlugin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        flybuyPlugin = FlybuyPlugin(this)
        webView.addJavascriptInterface(PageBridge(), "FlybuyPlugin")
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    /** Calls the page's goBackToWebview with the result as one JavaScript string. */
    fun goBackToWebview(result: String) {
        // A javascript: URL is percent-decoded before it runs, so '%' is escaped as well.
        val quoted = JSONObject.quote(result).replace("%", "%25")
        runOnUiThread { webView.loadUrl("javascript:goBackToWebview($quoted)") }
    }

    inner class PageBridge {
        /**
         * Runs the plugin method [method] with [arguments], a JSON object. The getters' values
         * are returned; the other calls answer through goBackToWebview.
         */
        @JavascriptInterface
        fun call(method: String, arguments: String?): String? {
            when (method) {
                "getOrderId" -> return flybuyPlugin.getOrderId()
                "getOrderAPIStatus" -> return flybuyPlugin.getOrderAPIStatus()
                "getCurrentCustomer" -> return JSONArray(flybuyPlugin.getCurrentCustomer()).toString()
            }
            val json = JSONObject(arguments ?: "{}")
            val args = HashMap<String, Any>()
            json.keys().forEach { args[it] = json.get(it) }
            runOnUiThread {
                val activity = this@SellerelActivity
                when (method) {
                    "configureFlyBuy" -> flybuyPlugin.configureFlyBuy(
                        activity,
                        args.getValue("appToken").toString(),
                        if (json.isNull("radiusHandler")) null else json.getString("radiusHandler"),
                        webView
                    )
                    "loginWithToken" -> flybuyPlugin.loginWithToken(args.getValue("token").toString())
                    "createCustomer" -> flybuyPlugin.createCustomer(args)
                    "updateCustomer" -> flybuyPlugin.updateCustomer(args)
                    "createOrder" -> flybuyPlugin.createOrder(application, args)
                    "updatePushToken" -> flybuyPlugin.updatePushToken(args)
                    "setOrderId" -> flybuyPlugin.setOrderId(args.getValue("orderId").toString().toInt())
                    "setCurrentCustomer" -> flybuyPlugin.setCurrentCustomer(
                        CustomerInfo(
                            args.getValue("custName").toString(),
                            args.getValue("custCarType").toString(),
                            args.getValue("custCarColor").toString(),
                            args.getValue("custLicensePlate").toString(),
                            args.getValue("custPhone").toString()
                        )
                    )
                    "updateOrderState" -> flybuyPlugin.updateOrderState(activity, args)
                    "updateCustomerState" -> flybuyPlugin.updateCustomerState(activity, args)
                }
            }
            return null
        }
    }
}
