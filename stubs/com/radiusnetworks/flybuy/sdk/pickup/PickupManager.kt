/*
 * Stand-in for the SDK's pickup module. It keeps whether the app may read the customer's
 * location, where the SDK would start or stop following it.
 */
package com.radiusnetworks.flybuy.sdk.pickup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class PickupManager private constructor() {
    companion object {
        private val instance = PickupManager()

        @JvmStatic
        fun getInstance(): PickupManager = instance
    }

    private var context: Context? = null

    var locationPermissionGranted = false
        private set

    fun configure(context: Context) {
        this.context = context.applicationContext
    }

    fun onLocationPermissionChanged() {
        locationPermissionGranted = context?.let {
            ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        } ?: false
    }
}
