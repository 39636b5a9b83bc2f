/*
 * Opens SellerelActivity with a page URL and calls its JavaScript bridge as the page would. Each
 * call's arguments go as one JSON object string. Getter results come back from call itself. Other
 * results are read from the last javascript: URL the WebView loaded. The test runs on the main
 * thread, so the bridge's runOnUiThread work has finished by the time call returns.
 */
package com.sellerel.mscriptslibrary.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.pickup.PickupManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.format.DateTimeParseException

/** Starts SellerelActivity as the host does and calls its page bridge as the page would. */
@RunWith(RobolectricTestRunner::class)
class SellerelActivityTest {
    private val page = "https://shop.example/pickup.html"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup takes the activity through create, start and resume, so the page is already loaded
     * when a test begins.
     */
    private val controller = Robolectric.buildActivity(
        SellerelActivity::class.java,
        Intent(app, SellerelActivity::class.java).putExtra("url", page)
    ).setup()
    /**
     * SellerelActivity makes the WebView its whole content view, so the WebView is the content
     * frame's first child.
     */
    private val webView = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("FlybuyPlugin") as SellerelActivity.PageBridge

    private fun call(method: String, vararg arguments: Pair<String, Any>): String? =
        bridge.call(method, JSONObject(mapOf(*arguments)).toString())

    /** The text that the last goBackToWebview call handed to the page. */
    private fun reply(): String {
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith("javascript:goBackToWebview("))
        // Undoes goBackToWebview's escaping. Uri.decode turns %25 back into %, and wrapping the
        // JSON-quoted argument in an array lets JSONArray unquote it.
        val argument = Uri.decode(url.removePrefix("javascript:goBackToWebview(").removeSuffix(")"))
        return JSONArray("[$argument]").getString(0)
    }

    private fun customer(carType: String) = arrayOf<Pair<String, Any>>(
        "custName" to "Ann Lee", "custCarType" to carType, "custCarColor" to "Red",
        "custLicensePlate" to "ABC123", "custPhone" to "555-0100"
    )

    /**
     * A successful createCustomer replies success:<apiToken>, and this helper returns only the
     * token.
     */
    private fun createCustomer(): String {
        call("createCustomer", *customer("Sedan"))
        return reply().removePrefix("success:")
    }

    private fun createOrder(): String {
        call("createOrder", "siteID" to 12, "partnerIdentifier" to "P-7", "pickupTime" to "2026-12-16T18:00:00Z")
        return reply()
    }

    @Test
    fun configureCallsTheHandler() {
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        call("configureFlyBuy", "appToken" to "app-token", "radiusHandler" to "onReady")
        // The named handler is called with no arguments.
        assertEquals("javascript:onReady()", shadowOf(webView).lastLoadedUrl)
        assertEquals("app-token", FlyBuyCore.appToken)
    }

    @Test
    fun createCustomerAnswersItsToken() {
        val token = createCustomer()
        assertEquals(token, FlyBuyCore.customer.current?.apiToken)
    }

    @Test
    fun loginWithTokenAnswersTheCar() {
        // Quotes and a percent sign in the car type check that the reply survives JSON quoting and
        // percent escaping in both directions.
        call("createCustomer", *customer("Say \"hi\" 100%"))
        val token = reply().removePrefix("success:")
        // A second customer signs in, so the login below has to switch back to the first customer.
        createCustomer()
        call("loginWithToken", "token" to token)
        // The login reply joins success, car type, color and plate with commas.
        assertEquals("success,Say \"hi\" 100%,Red,ABC123", reply())
    }

    @Test
    fun updateCustomerChangesTheSignedInCustomer() {
        val token = createCustomer()
        call("updateCustomer", *customer("Van"))
        assertEquals("success:$token", reply())
        assertEquals("Van", FlyBuyCore.customer.current?.carType)
    }

    @Test
    fun createOrderRunsCreateReadyAndClaim() {
        val orderReply = createOrder()
        assertTrue(orderReply, orderReply.matches(Regex("success:\\d+")))
        // After createOrder, the API status reads "3" and the order id matches the one in the
        // reply.
        assertEquals("3", call("getOrderAPIStatus"))
        assertEquals(orderReply.removePrefix("success:"), call("getOrderId"))
    }

    @Test
    fun updateOrderState() {
        val orderId = createOrder().removePrefix("success:")
        // The state goes as the string "4", while the customer-state test below sends the number
        // 3. Both must succeed.
        call("updateOrderState", "state" to "4", "orderId" to orderId)
        assertEquals("success", reply())
    }

    @Test
    fun updateCustomerState() {
        val orderId = createOrder().removePrefix("success:")
        call("updateCustomerState", "state" to 3, "orderId" to orderId)
        assertEquals("success", reply())
    }

    @Test
    fun updatePushTokenGoesToTheSignedInCustomer() {
        createCustomer()
        call("updatePushToken", "pushToken" to "push-1")
        assertEquals("push-1", FlyBuyCore.customer.current?.pushToken)
    }

    @Test
    fun setAndGetCurrentCustomer() {
        call("setCurrentCustomer", *customer("Truck"))
        // The getter returns name, car type, color and plate as a JSON array, without the phone.
        assertEquals("""["Ann Lee","Truck","Red","ABC123"]""", call("getCurrentCustomer"))
    }

    @Test
    fun errorReplies() {
        call("loginWithToken", "token" to "no-such-token")
        // A failed login keeps the comma format, with empty color and plate fields.
        assertEquals("error,No customer has that token,,", reply())

        call("updateOrderState", "state" to "1", "orderId" to 999999)
        assertEquals("No order has id 999999", reply())

        // A non-numeric order id gives the plain reply failure, not an SDK message.
        call("updateCustomerState", "state" to "1", "orderId" to "abc")
        assertEquals("failure", reply())

        // An unparsable pickup time does not become a reply: the parse exception escapes call.
        assertThrows(DateTimeParseException::class.java) {
            call("createOrder", "siteID" to 12, "partnerIdentifier" to "P-7", "pickupTime" to "tomorrow")
        }
    }

    @Test
    fun configureWithoutHandlerCallsNothing() {
        call("configureFlyBuy", "appToken" to "app-token")
        // Without radiusHandler, nothing is loaded after the page itself.
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun claimedOrderRechecksLocationPermissionOnResume() {
        call("configureFlyBuy", "appToken" to "app-token")
        createOrder()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Granting the permission alone changes nothing, because the pickup module rechecks only
        // when told to.
        assertFalse(PickupManager.getInstance().locationPermissionGranted)

        // Creating the order claims it, and the claim registers FlybuyLifecycleCallbacks. Resuming
        // the activity then makes the pickup module recheck the permission.
        controller.pause().resume()

        assertTrue(PickupManager.getInstance().locationPermissionGranted)
    }
}
