/* Stand-in for the SDK's core module (order records), kept in memory. */
package com.radiusnetworks.flybuy.sdk.data.room.domain

import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import org.threeten.bp.Instant

class PickupWindow(val start: Instant)

class Order(
    val id: Int,
    val siteId: Int,
    val partnerIdentifier: String,
    val redemptionCode: String,
    var customerInfo: CustomerInfo,
    val pickupWindow: PickupWindow
) {
    var state = "created"
    var customerState = "created"
    var claimed = false

    val displayDetail: String
        get() = "Order $partnerIdentifier at site $siteId"
}
