package com.radiusnetworks.flybuy.sdk.presence

/** What a store locator reports through the identifier characteristic. */
enum class LocatorState { CONFIRMED, PRESENT, ERROR }

enum class PresenceErrorReason {
    BLUETOOTH_INSUFFICIENT_PERMISSION,
    FAILED_TO_START_ADVERTISING,
    BLUETOOTH_IS_DISABLED,
    BLE_UNSUPPORTED
}

data class PresenceError(val reason: PresenceErrorReason)

object IntentActions {
    /** Put on the app's launch intent when the presence notification is tapped. */
    const val LaunchAction = "com.radiusnetworks.flybuy.sdk.presence.action.LAUNCH"
}
