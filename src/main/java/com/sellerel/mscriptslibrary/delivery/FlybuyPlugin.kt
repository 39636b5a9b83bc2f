/*
 * Connects a web page to the FlyBuyCore pickup SDK. Each public method takes arguments passed on
 * by the hosting SellerelActivity, calls the SDK asynchronously, and reports the result back
 * through activity.goBackToWebview as a "success" or "error" string. customerInfo holds the
 * customer fields most recently entered or loaded, and orders are created and claimed with it.
 * currentCustomer takes a copy of those fields only once the SDK confirms a login, create or
 * update. createOrder chains create, a move to "ready" and a claim, and counts the steps that
 * finish in orderAPIStatus, while the two state-update methods configure the SDK themselves before
 * each call.
 */
package com.sellerel.mscriptslibrary.delivery

import android.app.Application
import android.content.Context
import android.webkit.WebView

import com.sellerel.mscriptslibrary.ui.SellerelActivity
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.radiusnetworks.flybuy.sdk.data.room.domain.PickupWindow
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.pickup.PickupManager

import org.threeten.bp.Instant

/**
 * One instance keeps customer, order and error state across calls; error, token and
 * devicePushToken are public and hold whatever the latest call or callback wrote.
 */
class FlybuyPlugin(_activity: SellerelActivity) {
    /**
     * Written by createCustomer and updateCustomer before the SDK answers, and by loginWithToken
     * on success; createOrder reads it, so an order uses the last fields written even if that
     * update then failed.
     */
    private var customerInfo = CustomerInfo()
    private var orderId = 0
    private var currentCustomer = CustomerInfo()
    /**
     * Counts finished createOrder steps: 0 after the reset, 1 after create, 2 after "ready", 3
     * after claim; a reading of "2" means the claim is pending or failed.
     */
    private var orderAPIStatus = 0
    var token = ""
    var devicePushToken = ""
    /**
     * Empty after the latest success, otherwise the SDK's userError text or "failure".
     */
    var error = ""
    private var activity = _activity
    /**
     * A single instance, so the unregister/register pair in registerLifecycleCallbacks can find
     * and remove the earlier registration.
     */
    private val lifecycleCallbacks = FlybuyLifecycleCallbacks()

    @Throws(InterruptedException::class)
    fun configureFlyBuy(context: Context, appToken:String, radiusHandler:String?, webViewContainer: WebView?) {
        FlyBuyCore.configure(context,appToken)
        PickupManager.getInstance().configure(context)
        NotifyManager.getInstance().configure(context)
        PickupManager.getInstance().onLocationPermissionChanged()

        if (radiusHandler != null) {
            // Runs the named JavaScript function with no arguments, only when both a handler name
            // and a web view are given; a handler "onReady" loads "javascript:onReady()".
            webViewContainer?.loadUrl("javascript:${radiusHandler}()")
        }


    }



    /**
     * Android ignores unregistering callbacks that were never registered, so the first call is
     * harmless and later calls replace rather than stack the registration.
     */
    internal fun registerLifecycleCallbacks(applicationContext : Application) {
        applicationContext.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        applicationContext.registerActivityLifecycleCallbacks(lifecycleCallbacks)

    }

    fun loginWithToken(token:String) {
        // The callback handles customer and error separately, so a callback carrying both would
        // send two messages to the page.
        FlyBuyCore.customer.loginWithToken(token){ customer, error ->
            customer?.let {
                this.error = ""
                customerInfo.name = it.name.toString()
                customerInfo.carType = it.carType.toString()
                customerInfo.carColor = it.carColor.toString()
                customerInfo.licensePlate = it.licensePlate.toString()
                customerInfo.phone = it.phone.toString()
                println("Loggedin successfully" + customerInfo.toString())
                // A copy, so that later field writes in createCustomer or updateCustomer don't
                // show up in currentCustomer before the SDK accepts them.
                currentCustomer = customerInfo.copy()
                activity.goBackToWebview("success,${it.carType},${it.carColor},${it.licensePlate}")
            }

            error?.let {
                println("login failed with error: ${it.userError()}")
                this.error = it.userError()
                activity.goBackToWebview("error,${it.userError()},,")
            }

        }

    }

    fun createCustomer(arguments:HashMap<String, Any>) {
        // getValue throws NoSuchElementException for a missing key before any SDK call, leaving
        // the fields already written in customerInfo changed.
        customerInfo.name = arguments.getValue("custName").toString()
        customerInfo.carType = arguments.getValue("custCarType").toString()
        customerInfo.carColor = arguments.getValue("custCarColor").toString()
        customerInfo.licensePlate = arguments.getValue("custLicensePlate").toString()
        customerInfo.phone = arguments.getValue("custPhone").toString()

        FlyBuyCore.customer.create(customerInfo,true,true,null,null) { customer, error ->
            customer?.let {
                println("Customer successfully updated")
                currentCustomer = customerInfo.copy()
                this.error = ""
                // The new customer's apiToken is kept in token and sent as "success:<token>",
                // colon-separated unlike the login reply.
                token = it.apiToken
                activity.goBackToWebview("success:${it.apiToken}")
            }
            error?.let {
                println("Customer creation fail with error: ${it.userError()}")
                this.error = it.userError()
                activity.goBackToWebview("error:${it.userError()}")
            }
        }
    }

    fun updateCustomer(arguments:HashMap<String, Any>){
            customerInfo.name = arguments.getValue("custName").toString()
            customerInfo.carType = arguments.getValue("custCarType").toString()
            customerInfo.carColor = arguments.getValue("custCarColor").toString()
            customerInfo.licensePlate = arguments.getValue("custLicensePlate").toString()
            customerInfo.phone = arguments.getValue("custPhone").toString()
            // On success the reply also carries the customer's apiToken, in the same "success:"
            // form as createCustomer.
            FlyBuyCore.customer.update(customerInfo) { customer, error ->
                customer?.let {
                    println("Customer successfully updated")
                    this.error = ""
                    currentCustomer = customerInfo.copy()
                    activity.goBackToWebview("success:${it.apiToken}")
                }
                error?.let {
                    println("Customer updation fail with error: ${it.userError()}")
                    this.error = it.userError()
                    activity.goBackToWebview("error:${it.userError()}")
                }
            }
    }

    fun createOrder(context: Application, arguments: HashMap<String, Any>){

            val siteId = arguments.getValue("siteID").toString()
            val partnerIdentifier = arguments.getValue("partnerIdentifier").toString()
            val pickupTime=arguments.getValue("pickupTime").toString()
            // Defaults to a window starting now; an empty pickupTime keeps it, and any other value
            // must be an ISO-8601 instant, or Instant.parse throws DateTimeParseException before
            // any SDK call.
            var pickupWindow = PickupWindow(Instant.now())
            println("Pickuptime in kotlin is: "+ pickupTime)
            if (pickupTime != ""){
                val res=Instant.parse(pickupTime)
                pickupWindow = PickupWindow(res)
            }
            // Reset before the request so getOrderId and getOrderAPIStatus report 0 while the new
            // order is pending, not the previous order's values.
            orderId = 0
            orderAPIStatus = 0
        // siteId.toInt() throws NumberFormatException for non-numeric input; the error is checked
        // first and orders is used only when no error came back.
        FlyBuyCore.orders.create(siteId.toInt(), partnerIdentifier, customerInfo, pickupWindow) { orders, error ->
            error?.let {
                println("order creation failed: ${it.userError()}")
                this.error = it.userError()
                activity.goBackToWebview("error:${it.userError()}")
            } ?: orders!!.let {
                println(it.displayDetail + " order id is: " + it.id)
                this.error = ""
                orderId = it.id
                orderAPIStatus += 1
                var redemptionCode = it.redemptionCode

                setOrderId(orderId)

                // The claim is started only inside this call's success branch, so a failed move to
                // "ready" stops the chain with orderAPIStatus at 1.
                FlyBuyCore.orders.updateState(orderId, "ready")  // this moves the order status to ready
                {ordersReady, errorReady ->
                    errorReady?.let {
                        println("sdk error in event creation")
                        this.error = it.userError()
                        activity.goBackToWebview("error:${it.userError()}")
                    } ?: run {
                        this.error = ""
                        orderAPIStatus += 1
                        // Claims with the redemption code from the created order and the current
                        // customerInfo; success reports the order id captured at creation.
                        FlyBuyCore.orders.claim("${redemptionCode}", customerInfo) { claims, errorClaims ->
                            claims?.let {
                                orderAPIStatus += 1
                                print("orders successfully claimed")
                                // Only a successful claim registers lifecycle callbacks, once
                                // for this plugin however many orders succeed.
                                registerLifecycleCallbacks(context)

                                activity.goBackToWebview("success:${orderId}")
                            } ?: errorClaims?.let {
                                println("sdk error in event creation: ${it.userError()}")
                                this.error = it.userError()
                                activity.goBackToWebview("error:${it.userError()}")
                            }
                        }

                    }

                }
            }
        }
    }

    fun updatePushToken(arguments:HashMap<String, Any>) {
        devicePushToken = arguments.getValue("pushToken").toString()
        // Stored before being handed to the SDK, so devicePushToken reflects the latest token
        // passed in.
        FlyBuyCore.onNewPushToken(devicePushToken)
    }

    fun setOrderId(orderId: Int) {
        print("order id while set is: " + orderId)
        this.orderId = orderId
    }

    fun getOrderId(): String {
        print("order id while get is: " + this.orderId)
        // Returned as a decimal string, "0" when no order was created or createOrder has just
        // reset it.
        return "$orderId"
    }

    fun getOrderAPIStatus(): String {
        return "$orderAPIStatus"
    }

    fun setCurrentCustomer(customerInfo: CustomerInfo) {
        // Stores the given object itself, unlike the callbacks, which store copies; later changes
        // to that object show up here.
        currentCustomer = customerInfo
    }

    /**
     * Order is name, carType, carColor, licensePlate; phone is left out.
     */
    fun getCurrentCustomer(): Array<String> {
        return arrayOf(
            currentCustomer.name,
            currentCustomer.carType,
            currentCustomer.carColor,
            currentCustomer.licensePlate
        )
    }

    @Throws(InterruptedException::class)
    fun updateOrderState(context:Context, arguments: HashMap<String, Any>) {
        configureFlyBuy(context, "YOUR_FLYBUY_APP_TOKEN", null, null)
        val orderState = arguments.getValue("state").toString()
        var orderStateString = "created"
        // Maps codes 0 to 5 to state names, so "3" becomes "cancelled"; any other integer keeps
        // "created", and a non-numeric state throws before the try below.
        when(orderState.toInt()){
            0 -> orderStateString = "created"
            1 -> orderStateString = "ready"
            2 -> orderStateString = "delayed"
            3 -> orderStateString = "cancelled"
            4 -> orderStateString = "completed"
            5 -> orderStateString = "gone"
        }
        // Catches a missing orderId key or a non-numeric id and reports "failure" to the page.
        try {
            val orderId = arguments.getValue("orderId").toString()
            FlyBuyCore.orders.updateState(orderId.toInt(), orderStateString)  // this moves the order status
            { orders, error ->
                error?.let {
                    println("sdk error in event creation")
                    this.error = it.userError()
                    // Sends the raw userError text with no "error:" prefix, unlike the other
                    // methods.
                    activity.goBackToWebview("${it.userError()}")
                } ?: orders?.let {
                    println("Flybuy order updated!")
                    this.error = ""
                    activity.goBackToWebview("success")
                } ?: run {
                    println("sdk error in event creation")
                    this.error = "failure"
                    activity.goBackToWebview("failure")
                }
            }

        } catch (e: Exception) {
            this.error = "failure"
            activity.goBackToWebview("failure")
        }

    }

    @Throws(InterruptedException::class)
    fun updateCustomerState(context:Context, arguments: HashMap<String, Any>) {
        configureFlyBuy(context, "YOUR_FLYBUY_APP_TOKEN", null, null)
        val customerState = arguments.getValue("state").toString()
        var customerStateString = "created"
        // Same scheme for customer states, so "2" becomes "nearby"; integers outside 0 to 5 keep
        // "created".
        when(customerState.toInt()){
            0 -> customerStateString = "created"
            1 -> customerStateString = "en_route"
            2 -> customerStateString = "nearby"
            3 -> customerStateString = "arrived"
            4 -> customerStateString = "waiting"
            5 -> customerStateString = "completed"
        }
        try {
            val orderId = arguments.getValue("orderId").toString()
            // Replies follow updateOrderState: raw error text, "success", or "failure" when
            // neither result arrives.
            FlyBuyCore.orders.updateCustomerState(orderId.toInt(), customerStateString)  // this moves the customer status
            { orders, error ->
                error?.let {
                    println("sdk error in event creation")
                    this.error = it.userError()
                    activity.goBackToWebview("${it.userError()}")
                } ?: orders?.let {
                    println("Flybuy order updated!")
                    this.error = ""
                    activity.goBackToWebview("success")
                } ?: run {
                    println("sdk error in event creation")
                    this.error = "failure"
                    activity.goBackToWebview("failure")
                }
            }

        } catch (e: Exception) {
            this.error = "failure"
            activity.goBackToWebview("failure")
        }

    }
}
