/*
 * Replacement for the printer SDK's ESC/POS printer (the SDK is not served): each call writes its
 * bytes to the connection at once and returns this printer; a failed write throws.
 * printText(text, alignment, attribute, textSize): alignment 0 left, 1 centre, 2 right (ESC a);
 * attribute the ESC ! mode bits (8 emphasised); textSize the GS ! size byte (1 double height);
 * all three are reset after the text. printBitmap(bitmap, alignment, width): width in dots.
 */
package net.posprinter

import android.graphics.Bitmap
import android.graphics.Color

class POSPrinter(private val connection: IDeviceConnection) {

    private fun send(vararg bytes: Int) = connection.sendData(ByteArray(bytes.size) { bytes[it].toByte() })

    fun initializePrinter(): POSPrinter = apply { send(ESC, '@'.code) }

    fun printText(text: String, alignment: Int, attribute: Int, textSize: Int): POSPrinter = apply {
        send(ESC, 'a'.code, alignment, ESC, '!'.code, attribute, GS, '!'.code, textSize)
        printString(text)
        send(ESC, 'a'.code, 0, ESC, '!'.code, 0, GS, '!'.code, 0)
    }

    fun printString(text: String): POSPrinter = apply { connection.sendData(text.toByteArray()) }

    /** GS v 0, scaled to width with the height in proportion; a dot where a pixel is dark and opaque. */
    fun printBitmap(bitmap: Bitmap, alignment: Int, width: Int): POSPrinter = apply {
        val height = maxOf(1, bitmap.height * width / bitmap.width)
        val pixels = IntArray(width * height)
        Bitmap.createScaledBitmap(bitmap, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height)
        val rowBytes = (width + 7) / 8
        val raster = ByteArray(rowBytes * height)
        for (y in 0 until height) for (x in 0 until width) {
            val p = pixels[y * width + x]
            if (Color.alpha(p) >= 128 && 299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p) < 128000) {
                val i = y * rowBytes + x / 8
                raster[i] = (raster[i].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
        send(ESC, 'a'.code, alignment)
        send(GS, 'v'.code, '0'.code, 0, rowBytes and 0xFF, rowBytes shr 8, height and 0xFF, height shr 8)
        connection.sendData(raster)
        send(ESC, 'a'.code, 0)
    }

    /** GS ( k: stores the text as the QR code's data (function 80), then prints it (function 81). */
    fun printQRCode(text: String): POSPrinter = apply {
        val data = text.toByteArray()
        send(GS, '('.code, 'k'.code, (data.size + 3) and 0xFF, (data.size + 3) shr 8, 0x31, 0x50, 0x30)
        connection.sendData(data)
        send(GS, '('.code, 'k'.code, 3, 0, 0x31, 0x51, 0x30)
    }

    /** ESC d n: prints what is buffered and feeds n lines. */
    fun feedLine(lines: Int): POSPrinter = apply { send(ESC, 'd'.code, lines) }

    private companion object {
        const val ESC = 0x1B
        const val GS = 0x1D
    }
}
