/*
 * The start: Robolectric launches MainActivity as Android would; this plays the Dart side and the
 * printer and prints every answer and event. The test run leaves it out.
 */
package com.valbefen.app

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Calls the plugin in the order the Dart side would and prints each answer. The printer's output
 * is summarised at the end.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    private fun show(what: String, answer: Any?) = println("$what -> $answer")

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = Dart(controller.get())
        val mac = "00:11:22:33:44:55"
        // The printer is a named, bonded device in the bonded set, so the scan can list it without
        // any discovery broadcast.
        val device = dart.adapter.getRemoteDevice(mac)
        shadowOf(device).setName("Receipt printer")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(dart.adapter).setBondedDevices(setOf(device))
        shadowOf(dart.adapter).setEnabled(true)
        val printer = dart.printer(mac)

        show("init", dart.call("init"))
        show("hasPermissions", dart.call("hasPermissions"))
        val asked = dart.call("requestPermissions")
        // Permissions are granted before the result is delivered, so a check made on the result
        // already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        controller.get().onRequestPermissionsResult(46849, arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), intArrayOf(0, 0))
        show("requestPermissions", asked)
        val devices = dart.listen("xprinter/scan")
        dart.await(devices)
        show("xprinter/scan", devices)
        val status = dart.listen("xprinter/status")
        // connect answers at once; its outcome comes as two status events, hence the wait.
        show("connect", dart.call("connect", mapOf("mac" to mac)))
        dart.await(status, 2)
        show("xprinter/status", status)
        show("isConnected", dart.call("isConnected"))
        show("printTest", dart.call("printTest"))
        // No width is given, so the plugin's default width applies.
        show("printBitmap", dart.call("printBitmap", mapOf("bytes" to dart.png())))
        val bytes = printer.toByteArray()
        show("printer", "${bytes.size} bytes: ${bytes.take(12).joinToString(" ") { "%02X".format(it) }} ...")
        show("disconnect", dart.call("disconnect"))
        show("isConnected", dart.call("isConnected"))
        // beep is not a method of the channel; the tests expect notImplemented.
        show("beep", dart.call("beep"))
        dart.cancel("xprinter/scan")
        controller.pause().stop().destroy()
        println("destroyed")
    }
}
