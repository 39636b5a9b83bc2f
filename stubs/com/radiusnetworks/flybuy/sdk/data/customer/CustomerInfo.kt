/* Stand-in for the SDK's core module (customer records), kept in memory. */
package com.radiusnetworks.flybuy.sdk.data.customer

data class CustomerInfo(
    var name: String = "",
    var carType: String = "",
    var carColor: String = "",
    var licensePlate: String = "",
    var phone: String = ""
)

/** A customer as the service keeps it. */
class Customer(val apiToken: String) {
    var name = ""
    var carType = ""
    var carColor = ""
    var licensePlate = ""
    var phone = ""
    var pushToken: String? = null

    internal fun set(info: CustomerInfo) {
        name = info.name
        carType = info.carType
        carColor = info.carColor
        licensePlate = info.licensePlate
        phone = info.phone
    }
}
