/*
 * Keeps one shared instance that remembers the active presence and passes events to an optional
 * listener, dropping them when none is set. start stores the presence, then asks PresenceService
 * to advertise. stop only asks the service, so active stays set until the notifyStopped report
 * clears it. The other notify methods leave active unchanged.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.content.Context

/** Starts and stops advertising a presence, and hands PresenceService's events to a listener. */
class PresenceManager private constructor() {

    interface Listener {
        fun onStarted()
        fun onStopped()
        fun onError(error: PresenceError)
        fun onStateUpdate(state: LocatorState)
    }

    companion object {
        private val instance = PresenceManager()

        @JvmStatic
        fun getInstance(): PresenceManager = instance
    }

    var listener: Listener? = null

    var active: Presence? = null
        private set

    fun start(context: Context, presence: Presence) {
        active = presence
        PresenceService.startAdvertising(context)
    }

    fun stop(context: Context) {
        PresenceService.stopAdvertising(context)
    }

    fun notifyStarted() {
        listener?.onStarted()
    }

    fun notifyStopped() {
        active = null
        listener?.onStopped()
    }

    fun notifyError(error: PresenceError) {
        listener?.onError(error)
    }

    fun notifyStateUpdate(state: LocatorState) {
        listener?.onStateUpdate(state)
    }
}
