/* Stand-in for the SDK's notify module: it keeps the context that it is configured with. */
package com.radiusnetworks.flybuy.sdk.notify

import android.content.Context

class NotifyManager private constructor() {
    companion object {
        private val instance = NotifyManager()

        @JvmStatic
        fun getInstance(): NotifyManager = instance
    }

    private var context: Context? = null

    fun configure(context: Context) {
        this.context = context.applicationContext
    }
}
