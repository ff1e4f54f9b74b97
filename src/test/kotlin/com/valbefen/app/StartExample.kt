/*
 * The start: Robolectric launches MainActivity as Android would; this plays the Dart side and the
 * printer, and prints every answer and event. The test run leaves it out.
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
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = Dart(controller.get())
        val mac = "00:11:22:33:44:55"
        val device = dart.adapter.getRemoteDevice(mac)
        shadowOf(device).setName("Receipt printer")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(dart.adapter).setBondedDevices(setOf(device))
        shadowOf(dart.adapter).setEnabled(true)
        val printer = dart.printer(mac)

        println("init -> ${dart.call("init")}")
        println("hasPermissions -> ${dart.call("hasPermissions")}")
        val asked = dart.call("requestPermissions")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        controller.get().onRequestPermissionsResult(46849, arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), intArrayOf(0, 0))
        println("requestPermissions -> $asked")
        val devices = dart.listen("xprinter/scan")
        val status = dart.listen("xprinter/status")
        dart.await(devices)
        println("xprinter/scan -> $devices")
        println("connect -> ${dart.call("connect", mapOf("mac" to mac))}")
        dart.await(status, 2)
        println("xprinter/status -> $status")
        println("isConnected -> ${dart.call("isConnected")}")
        println("printTest -> ${dart.call("printTest")}")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", it) }
        println("printBitmap -> ${dart.call("printBitmap", mapOf("bytes" to png.toByteArray()))}")
        val bytes = printer.toByteArray()
        println("printer received ${bytes.size} bytes: ${bytes.take(12).joinToString(" ") { "%02X".format(it) }} ...")
        println("disconnect -> ${dart.call("disconnect")}")
        println("isConnected -> ${dart.call("isConnected")}")
        println("beep -> ${dart.call("beep")}")
        dart.cancel("xprinter/scan")
        controller.pause().stop().destroy()
        println("destroyed")
    }
}
