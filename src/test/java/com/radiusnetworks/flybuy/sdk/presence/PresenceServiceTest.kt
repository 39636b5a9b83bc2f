/*
 * Drives PresenceService under Robolectric as the host does. Each test starts the presence through
 * the shared PresenceManager, runs the intent it sends in a built service, and idles the main
 * looper so queued work finishes. Assertions compare the whole list of recorded listener events.
 * The test plays the store locator through the private GATT server's shadow.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PresenceServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val presence = Presence(
        UUID.fromString("0b6b5a4e-1d2c-4f3e-9a8b-7c6d5e4f3a2b"), "order 42",
        UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()
    )
    /**
     * Holds strings for started and stopped, PresenceErrorReason values for errors and
     * LocatorState values for updates, in the order they arrive.
     */
    private val events = mutableListOf<Any>()
    private val device by lazy { adapter.getRemoteDevice("00:11:22:33:AA:BB") }

    @Before
    fun setUp() {
        // A normal start needs both grants. startErrors shows that without BLUETOOTH_ADMIN, start
        // fails before any service is launched.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        shadowOf(adapter).setEnabled(true)
        // PresenceManager is one shared instance, so each test installs a fresh listener that
        // records into this test's list.
        PresenceManager.getInstance().listener = object : PresenceManager.Listener {
            override fun onStarted() { events += "started" }
            override fun onStopped() { events += "stopped" }
            override fun onError(error: PresenceError) { events += error.reason }
            override fun onStateUpdate(state: LocatorState) { events += state }
        }
    }

    /** Starts the presence as the host does: PresenceManager sends the intent, the service runs it. */
    private fun start(): ServiceController<PresenceService> {
        PresenceManager.getInstance().start(app, presence)
        // PresenceManager.start only sends the intent. The shadow hands it back so the test can
        // run it in a built service with startId 1.
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(PresenceService::class.java, intent).create().startCommand(0, 1)
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Reads the service's private gattServer field by reflection.
     */
    private fun gattServer(service: PresenceService) =
        PresenceService::class.java.getDeclaredField("gattServer")
            .apply { isAccessible = true }.get(service) as BluetoothGattServer

    @Test
    fun startAdvertisesShowsNotificationAndOpensGattServer() {
        val service = start().get()

        assertEquals(listOf<Any>("started"), events)
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount)
        // The presence UUID's bytes, most significant first. Kotlin bytes are signed, so 0x9a and
        // 0x8b are written as -0x66 and -0x75.
        val identifier = byteArrayOf(0x0b, 0x6b, 0x5a, 0x4e, 0x1d, 0x2c, 0x4f, 0x3e, -0x66, -0x75, 0x7c, 0x6d, 0x5e, 0x4f, 0x3a, 0x2b)
        assertArrayEquals(identifier, presence.advertisingBytes)
        // manufacturerData appends the battery level as a 17th byte, here 87.
        assertArrayEquals(identifier + 87.toByte(), presence.manufacturerData(87))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Letting the store know you are here", shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.notif_flybuy_presence_service_content), shadowOf(notification).contentText)
        assertEquals("Stop", notification.actions.single().title)
        // The test requires immutable PendingIntents for both the Stop action and the notification
        // tap.
        assertTrue(shadowOf(notification.actions.single().actionIntent).isImmutable)
        assertTrue(shadowOf(notification.contentIntent).isImmutable)
        val gattService = gattServer(service).getService(presence.gattUUID)
        assertEquals(
            listOf(presence.identifierCharUUID, presence.payloadCharUUID),
            gattService.characteristics.map { it.uuid }
        )
    }

    @Test
    fun locatorWritesAndReadsAreAnswered() {
        val server = gattServer(start().get())
        val identifier = server.getService(presence.gattUUID).getCharacteristic(presence.identifierCharUUID)
        val payload = server.getService(presence.gattUUID).getCharacteristic(presence.payloadCharUUID)

        // Each write uses its own value as the request id and as its single data byte. Values 1, 3
        // and 2, in that order, must be reported as CONFIRMED, PRESENT and ERROR.
        for (value in listOf(1, 3, 2)) {
            shadowOf(server).notifyOnCharacteristicWriteRequest(device, value, identifier, false, true, 0, byteArrayOf(value.toByte()))
        }
        // The reads go straight to the registered callback, so the service answers them as it
        // would answer a locator.
        val callback = shadowOf(server).gattServerCallback
        callback.onCharacteristicReadRequest(device, 4, 0, identifier)
        callback.onCharacteristicReadRequest(device, 5, 0, payload)

        assertEquals(listOf("started", LocatorState.CONFIRMED, LocatorState.PRESENT, LocatorState.ERROR), events)
        val responses = shadowOf(server).responses
        // There are five responses. Each of the three writes is answered with byte 1, the
        // identifier read with the 16 advertising bytes, and the payload read with the payload
        // text's UTF-8 bytes.
        assertEquals(5, responses.size)
        responses.take(3).forEach { assertArrayEquals(byteArrayOf(1), it) }
        assertArrayEquals(presence.advertisingBytes, responses[3])
        assertArrayEquals("order 42".toByteArray(), responses[4])
    }

    @Test
    fun secondStartReplacesTheGattServerAndAdvertisingSet() {
        val controller = start()
        val first = gattServer(controller.get())

        // A second start command reaches the same running service, with startId 2 and no stop in
        // between.
        controller.startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()

        // The old GATT server is closed and started is reported again. The advertiser shadow still
        // counts only one request.
        assertTrue(shadowOf(first).isClosed)
        assertEquals(listOf("started", "started"), events)
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount)
    }

    @Test
    fun stopActionStopsTheService() {
        val controller = start()
        val server = gattServer(controller.get())
        val stopAction = shadowOf(controller.get()).lastForegroundNotification.actions.single()

        // Delivers the intent held by the Stop action's PendingIntent straight to onStartCommand,
        // as a tap on Stop would.
        controller.get().onStartCommand(shadowOf(stopAction.actionIntent).savedIntent, 0, 2)

        assertEquals(listOf("started", "stopped"), events)
        assertNull(PresenceManager.getInstance().active)
        // Stopping clears PresenceManager.active, ends the service from within, and closes its
        // GATT server.
        assertEquals(true, shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(shadowOf(server).isClosed)
    }

    @Test
    fun bluetoothTurningOffIsReportedAndTurningOnRestarts() {
        start()

        // OFF must report BLUETOOTH_IS_DISABLED. ON must then start advertising again and report
        // started a second time.
        for (state in listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON)) {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(listOf("started", PresenceErrorReason.BLUETOOTH_IS_DISABLED, "started"), events)
    }

    @Test
    fun startErrors() {
        // Without BLUETOOTH_ADMIN, the error comes straight from PresenceManager.start and no
        // service intent is sent.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN)
        PresenceManager.getInstance().start(app, presence)
        assertEquals(listOf<Any>(PresenceErrorReason.BLUETOOTH_INSUFFICIENT_PERMISSION), events)
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN)
        // With the adapter off, the service starts but reports only BLUETOOTH_IS_DISABLED, never
        // started.
        shadowOf(adapter).setEnabled(false)
        events.clear()
        start()
        assertEquals(listOf<Any>(PresenceErrorReason.BLUETOOTH_IS_DISABLED), events)

        shadowOf(adapter).setEnabled(true)
        // An adapter that cannot run multiple advertisements gives BLE_UNSUPPORTED.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false)
        events.clear()
        start()
        assertEquals(listOf<Any>(PresenceErrorReason.BLE_UNSUPPORTED), events)
    }
}
