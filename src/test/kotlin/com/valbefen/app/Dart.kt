/*
 * Plays the Dart side (by channel name on the engine's messenger) and the printer (the far end of
 * Robolectric's Bluetooth socket) for the start example and the tests.
 */
package com.valbefen.app

import android.bluetooth.BluetoothManager
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import javax.imageio.ImageIO

class Dart(activity: MainActivity) {

    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter!!

    /** Answers and events as they come: values, "error:CODE" or "notImplemented". */
    class Answers : ArrayList<Any?>(), MethodChannel.Result, EventChannel.EventSink {
        override fun success(result: Any?) { add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { add("error:$errorCode") }
        override fun notImplemented() { add("notImplemented") }
    }

    fun call(method: String, arguments: Any? = null) = Answers().also {
        (messenger.handler("xprinter/methods") as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), it)
    }

    fun listen(channel: String) = Answers().also { (messenger.handler(channel) as EventChannel.StreamHandler).onListen(null, it) }

    fun cancel(channel: String) = (messenger.handler(channel) as EventChannel.StreamHandler).onCancel(null)

    /** Runs the main looper's posts until answers holds count items, for 5 s at most. */
    fun await(answers: List<Any?>, count: Int = 1) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (answers.size >= count) return
            Thread.sleep(10)
        }
    }

    /** Connects to mac and returns the status events that follow. */
    fun connect(mac: String) = listen("xprinter/status").also { call("connect", mapOf("mac" to mac)); await(it, 2) }

    /** The socket to the printer at mac (Robolectric hands out one per device). */
    fun socket(mac: String) = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID())

    /** The bytes that reach the printer at mac. */
    fun printer(mac: String) = ByteArrayOutputStream().also { received ->
        shadowOf(socket(mac)).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = received.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = received.write(b, off, len)
        })
    }

    /** A black 64x32 PNG, as the Dart side sends an image to print. */
    fun png(): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
}
