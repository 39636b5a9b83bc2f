package com.sellerel.mscriptslibrary.delivery

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.radiusnetworks.flybuy.sdk.pickup.PickupManager

/**
 * Registered once an order is claimed. The user may change the location permission while the app
 * is away, so every resumed activity has the pickup module check it again.
 */
class FlybuyLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        PickupManager.getInstance().onLocationPermissionChanged()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
