/*
 * Drives the printer calls against the shadow RFCOMM socket for one MAC. Dart.printer copies that
 * socket's output into a buffer, so each test can check the exact ESC/POS bytes. The outcome of
 * connect arrives on xprinter/status, which is why Dart.connect listens first and then waits for
 * two events.
 */
package com.valbefen.app

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.IOException
import java.io.PipedOutputStream

@RunWith(RobolectricTestRunner::class)
class PrinterTest {

    private val mac = "00:11:22:33:44:55"
    private val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val printer = dart.printer(mac)
    private val socket = shadowOf(dart.socket(mac))

    /**
     * Kotlin bytes are signed, so masking makes 0x80 and above compare as 128 to 255.
     */
    private fun received() = printer.toByteArray().map { it.toInt() and 0xFF }

    @Test
    fun connectReportsItsOutcomeOnTheStatusStream() {
        assertEquals(listOf("error:ARG"), dart.call("connect", mapOf("mac" to " ")))
        // The stream gives false on listening, then true once the socket connects; a refused
        // connect gives false twice.
        assertEquals(listOf(false, true), dart.connect(mac))
        assertEquals(listOf(true), dart.call("isConnected"))

        dart.call("disconnect")
        socket.setConnectException(IOException("refused"))
        assertEquals(listOf(false, false), dart.connect(mac))
    }

    @Test
    fun printTestSendsTitleQrCodeAndFeed() {
        assertEquals(listOf("error:NOT_CONNECTED"), dart.call("printTest"))
        dart.connect(mac)
        assertEquals(listOf(true), dart.call("printTest"))
        assertEquals(listOf(0x1B, 0x40), received().take(2))
        assertTrue(String(printer.toByteArray()).contains("VALBEFEN\n"))
        // A length of 11 is the data size plus 3, so the stored QR text is 8 bytes long.
        assertTrue(received().windowed(8).contains(listOf(0x1D, 0x28, 0x6B, 11, 0, 0x31, 0x50, 0x30)))
        assertEquals(listOf(0x1B, 0x64, 3), received().takeLast(3))

        // A PipedOutputStream with no reader throws on write, so the next print fails with PRINT.
        socket.setOutputStream(PipedOutputStream())
        assertEquals(listOf("error:PRINT"), dart.call("printTest"))
    }

    @Test
    fun printBitmapPrintsARasterAtTheGivenOrDefaultWidth() {
        val png = dart.png()
        dart.connect(mac)
        for ((width, rowBytes) in listOf(null to 72, 384 to 48)) {
            printer.reset()
            assertEquals(listOf(true), dart.call("printBitmap", mapOf("bytes" to png, "width" to width)))
            // ESC @, ESC a 1, then GS v 0 0 with the row's bytes; the black image sets every dot.
            assertEquals(listOf(0x1D, 0x76, 0x30, 0, rowBytes, 0), received().subList(5, 11))
            // Index 13 skips the two height bytes. 72 row bytes means 576 dots, so height is
            // 32*576/64 = 288; at 384 dots it is 192.
            assertEquals(List(rowBytes) { 0xFF }, received().subList(13, 13 + rowBytes))
        }
        assertEquals(listOf("error:ARG"), dart.call("printBitmap", mapOf("width" to 384)))
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        assertEquals(listOf("error:DECODE"), dart.call("printBitmap", mapOf("bytes" to byteArrayOf(1, 2, 3))))
    }

    @Test
    fun disconnectDropsTheConnection() {
        dart.connect(mac)
        assertEquals(listOf(true), dart.call("disconnect"))
        assertEquals(listOf(false), dart.call("isConnected"))
    }
}
