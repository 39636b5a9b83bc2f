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
    val pickupWindow: PickupWindow
) {
    var state = "created"
    var customerState = "created"

    /** The customer that claimed the order, or null while it is unclaimed. */
    var claimedBy: CustomerInfo? = null

    val displayDetail: String
        get() = "Order $partnerIdentifier at site $siteId"
}
