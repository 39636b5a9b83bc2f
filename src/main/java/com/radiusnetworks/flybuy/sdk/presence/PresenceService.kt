/*
 * Runs a started Android service that turns the device into a connectable Bluetooth LE peripheral
 * for the active presence object held by PresenceManager. Callers use the companion's
 * startAdvertising and stopAdvertising, which send intents carrying a start or stop extra to
 * onStartCommand. A start opens a GATT server with an identifier and a payload characteristic,
 * begins LE advertising with manufacturer data that includes the battery level, and promotes the
 * service to the foreground with a notification. Advertising callbacks, GATT read and write
 * requests and adapter on/off broadcasts all report back through PresenceManager as started,
 * stopped, state-update or error events.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.content.PermissionChecker.PERMISSION_GRANTED
import timber.log.Timber

internal class PresenceService : Service() {

    /**
     * Entry points for other code; both only enqueue an intent, and the real work happens later in
     * onStartCommand on the service instance.
     */
    companion object Controller {
        /**
         * Requests advertising only when hasBluetoothPermissions passes; otherwise no intent is
         * sent and an insufficient-permission error goes to PresenceManager instead.
         */
        fun startAdvertising(context: Context) {
            if (hasBluetoothPermissions(context)) {
                context.startService(
                    Intent(context, PresenceService::class.java).apply {
                        putExtra("extra_presence_service_start_advertising", true)
                    }
                )
            } else {
                PresenceManager.getInstance().notifyError(
                    PresenceError(PresenceErrorReason.BLUETOOTH_INSUFFICIENT_PERMISSION)
                )
            }
        }

        /**
         * Sends the stop extra without any permission check, so stopping is always attempted;
         * onStartCommand then tears down advertising and stops the service.
         */
        fun stopAdvertising(context: Context) {
            context.startService(
                Intent(context, PresenceService::class.java).apply {
                    putExtra("extra_presence_service_stop_advertising", true)
                }
            )
        }

        /**
         * True only on API 18 or later with both BLUETOOTH and BLUETOOTH_ADMIN granted; a missing
         * grant of either one makes it false.
         */
        private fun hasBluetoothPermissions(context: Context): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && PermissionChecker.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH
            ) == PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_ADMIN
            ) == PERMISSION_GRANTED
        }

        /**
         * Same stop extra as stopAdvertising, wrapped for the notification's stop button; request
         * code 0 with FLAG_IMMUTABLE means the system treats repeated calls as the same
         * PendingIntent.
         */
        private fun buildStopPendingIntent(context: Context): PendingIntent {
            val i = Intent(context, PresenceService::class.java).apply {
                putExtra("extra_presence_service_stop_advertising", true)
            }
            return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE)
        }
    }

    /**
     * Returned from onBind but declares no members, so a bound client gets nothing callable
     * through it.
     */
    inner class LocalBinder : Binder()

    private val binder: IBinder = LocalBinder()

    /**
     * Unsynchronized lazy lookups; the adapter is read only after the manager is first needed.
     */
    private val bluetoothManager by lazy(LazyThreadSafetyMode.NONE) {
        getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
    }

    private val bluetoothAdapter: BluetoothAdapter by lazy(LazyThreadSafetyMode.NONE) {
        bluetoothManager.adapter
    }

    /**
     * Non-null only between a startAdvertising that had an active presence and the next
     * stopAdvertising; the GATT callbacks answer through it, so a null here means requests go
     * unanswered.
     */
    private var gattServer: BluetoothGattServer? = null

    /**
     * Recomputed on every read so the advertised bytes carry the current battery level; null when
     * PresenceManager has no active presence.
     */
    private val advertisingData: ByteArray?
        get() = PresenceManager.getInstance().active?.manufacturerData(batteryLevel)

    /**
     * Percentage 0–100 from BatteryManager on API 21+, else from the sticky battery broadcast;
     * e.g. level 45 over scale 200 gives (100 * 0.225).toInt() = 22, and with no broadcast both
     * default to -1, giving 100.
     */
    private val batteryLevel: Int
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val bManager = getSystemService(BATTERY_SERVICE) as BatteryManager
                bManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            } else {
                val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                val batteryStatus: Intent? = registerReceiver(null, iFilter)

                val batteryLevel = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val batteryScale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

                (100 * (batteryLevel.toDouble() / batteryScale.toDouble())).toInt()
            }
        }

    /**
     * Built once per service instance on first foreground start; the channel id must match the
     * channel created in onCreate or the notification has no channel on API 26+.
     */
    private val notification: Notification by lazy {
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, "notification_channel_flybuy_presence")
                .setSmallIcon(R.drawable.ic_stat_presence_service)
                .setColor(ContextCompat.getColor(this, R.color.ic_stat_presence_service))
                .setContentTitle(getString(R.string.notif_flybuy_presence_service_title))
                .setContentText(getString(R.string.notif_flybuy_presence_service_content))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.notif_flybuy_presence_service_content))
                        .setBigContentTitle(getString(R.string.notif_flybuy_presence_service_title))
                )
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis())

        // If pending intent is configured (returned from packageManager), add it to builder
        packageManager.getLaunchIntentForPackage(applicationContext.packageName)?.let {
            // The launch intent's action is replaced, so the opened activity sees
            // IntentActions.LaunchAction rather than the launcher's main action.
            it.action = IntentActions.LaunchAction

            val pi = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            builder.setContentIntent(pi)
        }

        // Add stop action
        builder.addAction(
            R.drawable.ic_action_stop_flybuy_presence_service,
            applicationContext.getString(R.string.notif_flybuy_presence_service_action_stop),
            buildStopPendingIntent(this)
        )

        builder.build()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Creates the notification channel before any start command can call startForeground, and
     * begins listening for adapter on/off changes for the life of the service.
     */
    override fun onCreate() {
        super.onCreate()

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channel if on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                "notification_channel_flybuy_presence",
                getString(R.string.notif_flybuy_presence_service_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setShowBadge(false)
                nm.createNotificationChannel(this)
            }
        }

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Pairs with the unregister in onDestroy; while registered, a Bluetooth toggle restarts or
        // stops advertising even without a new start intent.
        registerReceiver(stateReceiver, filter)
    }

    override fun onDestroy() {
        // Failures from unregistering are swallowed so super.onDestroy still runs.
        try {
            unregisterReceiver(stateReceiver)
        } catch (e: Exception) {
            // ignore
        }
        super.onDestroy()
    }

    /**
     * The stop extra is checked first, so an intent carrying both extras stops; a null intent or
     * one with neither extra ends the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            intent?.getBooleanExtra("extra_presence_service_stop_advertising", false) == true -> {
                stopAdvertising()
                stopService()
            }
            intent?.getBooleanExtra("extra_presence_service_start_advertising", false) == true -> {
                // Advertising is started before going foreground, and advertising failures still
                // leave the foreground notification shown.
                startAdvertising()
                startForegroundNotification()
            }
            else -> {
                // No start or stop extra was passed, stop the service
                stopSelf()
            }
        }

        // START_NOT_STICKY: if the process is killed the service is not recreated, so advertising
        // resumes only on a new start request.
        return Service.START_NOT_STICKY
    }

    /**
     * Foreground id 1 is shared by every start, so repeated starts update the same notification
     * instead of adding another.
     */
    private fun startForegroundNotification() {
        // The typed overload is used only when both the app's target SDK and the running device
        // are Q or later; any other pairing falls back to the untyped call.
        if (applicationContext.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                1,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
            )
        } else {
            startForeground(1, notification)
        }
    }

    /**
     * Used only by the pre-Oreo startAdvertising path and its matching stop call; lazy keeps one
     * instance so the stop call targets the same callback that started advertising.
     */
    private val advertiseCallback: AdvertiseCallback by lazy {
        object : AdvertiseCallback() {

            override fun onStartFailure(errorCode: Int) {
                super.onStartFailure(errorCode)
                Timber.e("Not broadcasting: %s", errorCode)
                when (errorCode) {
                    // Advertising that is already running is reported as a successful start rather
                    // than an error.
                    ADVERTISE_FAILED_ALREADY_STARTED -> {
                        PresenceManager.getInstance().notifyStarted()
                    }
                    else -> {
                        PresenceManager.getInstance().notifyError(
                            PresenceError(PresenceErrorReason.FAILED_TO_START_ADVERTISING)
                        )
                        Timber.wtf("Unhandled error: %s", errorCode)
                    }
                }
            }

            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                super.onStartSuccess(settingsInEffect)
                PresenceManager.getInstance().notifyStarted()
                Timber.v("Broadcasting")
            }
        }
    }

    /**
     * Oreo+ counterpart of advertiseCallback; the same lazily created instance must be passed to
     * both startAdvertisingSet and stopAdvertisingSet for the stop to match.
     */
    @get:TargetApi(Build.VERSION_CODES.O)
    private val advertisingSetCallback: AdvertisingSetCallback by lazy {
        object : AdvertisingSetCallback() {

            /**
             * Reports started on ADVERTISE_SUCCESS and an advertising-start error on any other
             * status.
             */
            override fun onAdvertisingDataSet(advertisingSet: AdvertisingSet?, status: Int) {
                super.onAdvertisingDataSet(advertisingSet, status)
                Timber.e("Advertising Data Set: %s", status)

                when (status) {
                    ADVERTISE_SUCCESS -> {
                        Timber.i("Advertising Data Set: $advertisingSet")
                        PresenceManager.getInstance().notifyStarted()
                    }
                    else -> {
                        PresenceManager.getInstance().notifyError(
                            PresenceError(PresenceErrorReason.FAILED_TO_START_ADVERTISING)
                        )
                        Timber.wtf("Unhandled error: %s", status)
                    }
                }
            }

            override fun onAdvertisingSetStarted(
                advertisingSet: AdvertisingSet?,
                txPower: Int,
                status: Int
            ) {
                super.onAdvertisingSetStarted(advertisingSet, txPower, status)

                // As in the legacy callback, an already-started set counts as started; every other
                // non-success status becomes an error event.
                when (status) {
                    ADVERTISE_SUCCESS, ADVERTISE_FAILED_ALREADY_STARTED -> {
                        PresenceManager.getInstance().notifyStarted()
                    }
                    else -> {
                        PresenceManager.getInstance().notifyError(
                            PresenceError(PresenceErrorReason.FAILED_TO_START_ADVERTISING)
                        )
                        Timber.wtf("Unhandled error: %s", status)
                    }
                }
            }
        }
    }

    /**
     * Reacts only to ACTION_STATE_CHANGED; a missing EXTRA_STATE reads as STATE_OFF, and
     * transitional states such as turning on or off are ignored.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                    // startAdvertising runs without its permission check here, and with no active
                    // presence it skips the GATT server but still tries to advertise.
                    BluetoothAdapter.STATE_ON -> {
                        // BT was re-activated, restart advertising
                        startAdvertising()
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        // BT was disabled, stop advertising
                        stopAdvertising()
                        PresenceManager.getInstance().notifyError(
                            PresenceError(PresenceErrorReason.BLUETOOTH_IS_DISABLED)
                        )
                    }
                }
            }
        }
    }

    /**
     * Serves the GATT service built in startAdvertising; responses go through gattServer, so they
     * only happen while it is open.
     */
    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            super.onConnectionStateChange(device, status, newState)
            Timber.d("new state = %s", newState)
        }

        // Logs on every callback regardless of status, so a failed addService also reaches this
        // message.
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            Timber.d("Service has started")
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            // Matches against the current active presence's UUIDs on each request, so a presence
            // swapped after the server opened changes which characteristic is recognised.
            when (characteristic.uuid) {
                // Respond and report the new state if this is the identifier characteristic
                PresenceManager.getInstance().active?.identifierCharUUID -> {
                    // The 0x01 reply is sent before the written value is parsed, so the client
                    // gets success even when the value later maps to ERROR.
                    val responseValue = byteArrayOf(0x01)

                    if (responseNeeded) {
                        gattServer?.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_SUCCESS,
                            0,
                            responseValue
                        )
                        Timber.d("Write value is sent")
                    }

                    Timber.d("Write value is: %s", String(value))
                    // Only a single-byte write is meaningful: [1] gives CONFIRMED, [3] gives
                    // PRESENT, and [2], [1,3] or an empty array all give ERROR.
                    val state: LocatorState = if (value.size == 1) {
                        when (value[0]) {
                            1.toByte() -> LocatorState.CONFIRMED
                            3.toByte() -> LocatorState.PRESENT
                            else -> LocatorState.ERROR
                        }
                    } else {
                        LocatorState.ERROR
                    }

                    PresenceManager.getInstance().notifyStateUpdate(state)
                }
                else -> {
                    super.onCharacteristicWriteRequest(
                        device,
                        requestId,
                        characteristic,
                        preparedWrite,
                        responseNeeded,
                        offset,
                        value
                    )
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Both characteristics reply with the whole value at offset 0 whatever offset was
            // requested; if the value is null no response is sent.
            when (characteristic.uuid) {
                // Respond with the advertising bytes or the payload, depending on the characteristic
                PresenceManager.getInstance().active?.identifierCharUUID -> {
                    PresenceManager.getInstance().active?.advertisingBytes?.let {
                        gattServer?.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_SUCCESS,
                            0,
                            it
                        )
                    }
                }
                PresenceManager.getInstance().active?.payloadCharUUID -> {
                    PresenceManager.getInstance().active?.payload?.let {
                        gattServer?.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_SUCCESS,
                            0,
                            it.toByteArray()
                        )
                    }
                }
                else -> {
                    // Unknown characteristics fall through to the base callback, which sends no
                    // response.
                    super.onCharacteristicReadRequest(device, requestId, offset, characteristic)
                }
            }
        }
    }

    /**
     * Rebuilds the GATT server from scratch each time, closing any previous one, and only then
     * checks that the adapter is on, so the server can be open while advertising is refused.
     */
    @SuppressLint("MissingPermission")
    private fun startAdvertising() {
        PresenceManager.getInstance().active?.let { presence ->

            gattServer?.close()
            gattServer = bluetoothManager.openGattServer(this, gattServerCallback).let { server ->
                // remove previous service(s)
                server?.clearServices()

                // Create new service
                val service =
                    BluetoothGattService(presence.gattUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)

                // Identifier characteristic, readable and writable
                service.addCharacteristic(
                    BluetoothGattCharacteristic(
                        presence.identifierCharUUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ
                    )
                )

                // Payload Characteristic UUID, using read
                service.addCharacteristic(
                    BluetoothGattCharacteristic(
                        presence.payloadCharUUID,
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ
                    )
                )

                // Add new service to server
                server?.addService(service)

                // keep reference to the server in class
                server
            }
        }

        // With Bluetooth off this returns after reporting the error; stateReceiver calls this
        // again once the adapter reaches STATE_ON.
        if (!bluetoothAdapter.isEnabled) {
            Timber.d("Attempted to start locator while BLE is off.")
            PresenceManager.getInstance().notifyError(
                PresenceError(PresenceErrorReason.BLUETOOTH_IS_DISABLED)
            )
            return
        }

        // Devices without multiple-advertisement support get a BLE_UNSUPPORTED error and no
        // advertising, though a GATT server opened above stays open.
        if (bluetoothAdapter.isMultipleAdvertisementSupported) {
            Timber.d("starting connectable")

            // Manufacturer data is read fresh here, so the battery level is sampled once per start
            // and not refreshed while advertising runs.
            val data = AdvertiseData.Builder()
                .setIncludeTxPowerLevel(false)
                .addManufacturerData(
                    0x118,
                    advertisingData?.copyOf()
                )
                .build()

            // Scan response carries no device name, keeping the local name out of responses to
            // active scans.
            val scanData = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Use new Android Oreo+ API
                val parameters = AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setIncludeTxPower(false)
                    .setConnectable(true)
                    .setScannable(true)
                    .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                    .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
                    .build()
                // Stopping the set tied to the shared callback first lets a restart, e.g. after
                // Bluetooth comes back on, reuse that callback; duration 0 and max events 0 then
                // mean advertise until stopped.
                bluetoothAdapter.bluetoothLeAdvertiser?.stopAdvertisingSet(advertisingSetCallback)
                bluetoothAdapter.bluetoothLeAdvertiser?.startAdvertisingSet(
                    parameters,
                    data,
                    scanData,
                    null,
                    null,
                    0,
                    0,
                    advertisingSetCallback
                )
            } else {
                // Use old API
                val settings = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .build()

                // The legacy path has no prior stop, so a second start can fail with
                // ADVERTISE_FAILED_ALREADY_STARTED, which advertiseCallback reports as started.
                bluetoothAdapter.bluetoothLeAdvertiser?.startAdvertising(
                    settings,
                    data,
                    scanData,
                    advertiseCallback
                )
            }
        } else {
            Timber.d("could not start connectable")
            PresenceManager.getInstance().notifyError(
                PresenceError(PresenceErrorReason.BLE_UNSUPPORTED)
            )
        }
    }

    /**
     * Reports stopped first, then removes the foreground notification and ends the service; it is
     * reached only from the stop branch of onStartCommand.
     */
    private fun stopService() {
        Timber.d("Stopping presence service...")
        PresenceManager.getInstance().notifyStopped()
        stopForeground(true)
        stopSelf()
    }

    /**
     * Clears and closes the GATT server and drops the reference before stopping the advertiser
     * that matches the start path for this API level; also used by stateReceiver when Bluetooth
     * turns off, leaving the service running.
     */
    private fun stopAdvertising() {
        gattServer?.clearServices()
        gattServer?.close()
        gattServer = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bluetoothAdapter.bluetoothLeAdvertiser?.stopAdvertisingSet(advertisingSetCallback)
        } else {
            @Suppress("DEPRECATION")
            bluetoothAdapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        }
    }
}
