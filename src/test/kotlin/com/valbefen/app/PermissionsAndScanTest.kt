/*
 * Checks the permission calls and the xprinter/scan stream. Permissions are granted on the
 * application's shadow, so hasPermissions sees them at once. requestPermissions answers only when
 * onRequestPermissionsResult arrives with its own request code. The scan test stages three devices
 * on the shadow adapter and feeds them in through ACTION_FOUND broadcasts. It then checks which
 * ones reach the stream, and that cancelling stops discovery and removes the receiver.
 */
package com.valbefen.app

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothDevice.*
import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsAndScanTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val both = arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)

    @Test
    fun hasPermissionsNeedsScanAndConnect() {
        assertEquals(listOf(false), dart.call("hasPermissions"))
        app.grantPermissions(BLUETOOTH_SCAN)
        assertEquals(listOf(false), dart.call("hasPermissions"))
        app.grantPermissions(BLUETOOTH_CONNECT)
        assertEquals(listOf(true), dart.call("hasPermissions"))
    }

    @Test
    fun requestPermissionsWaitsForItsOwnResult() {
        val answer = dart.call("requestPermissions")
        val request = shadowOf(activity).lastRequestedPermission
        // The later result calls must repeat this request code to be matched to the pending call.
        assertEquals(46849, request.requestCode)
        assertEquals(both.toList(), request.requestedPermissions.toList())
        // A result under another code leaves the answer empty, so the call is still pending.
        activity.onRequestPermissionsResult(1, both, intArrayOf(0, 0))
        assertEquals(listOf<Any?>(), answer)
        activity.onRequestPermissionsResult(46849, both, intArrayOf(0, 0))
        assertEquals(listOf(true), answer)

        val interrupted = dart.call("requestPermissions")
        // Empty arrays, as Android delivers for an interrupted request, yield false.
        activity.onRequestPermissionsResult(46849, emptyArray(), intArrayOf())
        assertEquals(listOf(false), interrupted)
        app.grantPermissions(*both)
        assertEquals(listOf(true), dart.call("requestPermissions"))
    }

    @Test
    fun scanListsBondedThenNewClassicDevicesUntilCancelled() {
        shadowOf(dart.adapter).setEnabled(true)
        // Bluetooth is on but no permission is granted, so the stream fails with BT and registers
        // nothing.
        assertEquals(listOf("error:BT"), dart.listen("xprinter/scan"))
        assertTrue(app.registeredReceivers.isEmpty())

        app.grantPermissions(*both)
        val found = listOf(DEVICE_TYPE_CLASSIC to BOND_BONDED, DEVICE_TYPE_LE to BOND_NONE, DEVICE_TYPE_DUAL to BOND_NONE)
            .mapIndexed { i, (type, bond) ->
                dart.adapter.getRemoteDevice("00:00:00:00:00:0$i").also { shadowOf(it).setType(type); shadowOf(it).setBondState(bond) }
            }
        shadowOf(dart.adapter).setBondedDevices(setOf(found[0]))
        val devices = dart.listen("xprinter/scan")
        assertTrue(dart.adapter.isDiscovering)
        found.forEach { activity.sendBroadcast(Intent(ACTION_FOUND).putExtra(EXTRA_DEVICE, it)) }
        dart.await(devices, 3)
        // Expected: device 0 once, from the bonded set, even though its broadcast also arrives;
        // device 1 dropped as LE-only; device 2, dual and unbonded, listed as not bonded.
        assertEquals(listOf("00:00:00:00:00:00" to true, "00:00:00:00:00:02" to false),
            devices.map { (it as Map<*, *>)["mac"] to it["bonded"] })

        dart.cancel("xprinter/scan")
        assertFalse(dart.adapter.isDiscovering)
        assertTrue(app.registeredReceivers.isEmpty())
    }
}
