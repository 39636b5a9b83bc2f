/*
 * Stand-in for the SDK's core module (com.radiusnetworks.flybuy.sdk) and the online service that
 * keeps its customers and orders. It keeps them in memory instead, with only the calls that
 * FlybuyPlugin makes. Each callback is called before the call returns.
 */
package com.radiusnetworks.flybuy.sdk

import android.content.Context
import com.radiusnetworks.flybuy.sdk.data.customer.Customer
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.data.room.domain.PickupWindow
import java.util.UUID

class SdkError(private val message: String) {
    fun userError(): String = message
}

object FlyBuyCore {
    private var context: Context? = null
    var appToken: String? = null
        private set

    val customer = CustomerManager()
    val orders = OrdersManager()

    fun configure(context: Context, appToken: String) {
        this.context = context.applicationContext
        this.appToken = appToken
    }

    fun onNewPushToken(token: String) {
        customer.current?.pushToken = token
    }
}

class CustomerManager {
    private val customers = mutableMapOf<String, Customer>()

    /** The signed-in customer. */
    var current: Customer? = null
        private set

    fun create(
        info: CustomerInfo,
        termsOfService: Boolean,
        ageVerification: Boolean,
        marketingOptIn: Boolean? = null,
        inviteCode: String? = null,
        callback: (Customer?, SdkError?) -> Unit
    ) {
        var apiToken: String
        do apiToken = UUID.randomUUID().toString() while (apiToken in customers)
        val created = Customer(apiToken).apply { set(info) }
        customers[apiToken] = created
        current = created
        callback(created, null)
    }

    fun loginWithToken(token: String, callback: (Customer?, SdkError?) -> Unit) {
        val found = customers[token] ?: return callback(null, SdkError("No customer has that token"))
        current = found
        callback(found, null)
    }

    fun update(info: CustomerInfo, callback: (Customer?, SdkError?) -> Unit) {
        val signedIn = current ?: return callback(null, SdkError("No customer is signed in"))
        signedIn.set(info)
        callback(signedIn, null)
    }
}

class OrdersManager {
    private val orders = mutableListOf<Order>()

    fun create(
        siteId: Int,
        partnerIdentifier: String,
        customerInfo: CustomerInfo,
        pickupWindow: PickupWindow,
        callback: (Order?, SdkError?) -> Unit
    ) {
        var code: String
        do code = UUID.randomUUID().toString().take(8).uppercase()
        while (orders.any { it.redemptionCode == code })
        val order = Order(orders.size + 1, siteId, partnerIdentifier, code, pickupWindow)
        orders += order
        callback(order, null)
    }

    fun updateState(orderId: Int, state: String, callback: (Order?, SdkError?) -> Unit) {
        val order = find(orderId, callback) ?: return
        order.state = state
        callback(order, null)
    }

    fun updateCustomerState(orderId: Int, state: String, callback: (Order?, SdkError?) -> Unit) {
        val order = find(orderId, callback) ?: return
        order.customerState = state
        callback(order, null)
    }

    fun claim(redemptionCode: String, customerInfo: CustomerInfo, callback: (Order?, SdkError?) -> Unit) {
        val order = orders.find { it.redemptionCode == redemptionCode }
            ?: return callback(null, SdkError("No order has redemption code $redemptionCode"))
        if (order.claimedBy != null) return callback(null, SdkError("Order ${order.id} is claimed already"))
        order.claimedBy = customerInfo.copy()
        callback(order, null)
    }

    /** The order with that id, or null once the callback has had the error. */
    private fun find(orderId: Int, callback: (Order?, SdkError?) -> Unit): Order? {
        val order = orders.find { it.id == orderId }
        if (order == null) callback(null, SdkError("No order has id $orderId"))
        return order
    }
}
