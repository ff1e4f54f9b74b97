/*
 * Replacement for the printer SDK's ESC/POS printer (the SDK is not served): each call writes its
 * ESC/POS bytes to the connection at once and returns this printer, so calls chain; a failed
 * write throws.
 *
 * How the numbers are read:
 * - printText(text, alignment, attribute, textSize): alignment 0 left, 1 centre, 2 right
 *   (ESC a); attribute the print-mode bits of ESC ! (8 emphasised); textSize the character-size
 *   byte of GS ! (1 double height). All three are reset after the text.
 * - printBitmap(bitmap, alignment, width): alignment as in printText; width in dots.
 */
package net.posprinter

import android.graphics.Bitmap
import android.graphics.Color

class POSPrinter(private val connection: IDeviceConnection) {

    private fun send(vararg bytes: Int) = connection.sendData(ByteArray(bytes.size) { bytes[it].toByte() })

    /** ESC @: clears the printer's buffer and modes. */
    fun initializePrinter(): POSPrinter {
        send(ESC, '@'.code)
        return this
    }

    fun printText(text: String, alignment: Int, attribute: Int, textSize: Int): POSPrinter {
        send(ESC, 'a'.code, alignment, ESC, '!'.code, attribute, GS, '!'.code, textSize)
        connection.sendData(text.toByteArray())
        send(ESC, 'a'.code, 0, ESC, '!'.code, 0, GS, '!'.code, 0)
        return this
    }

    fun printString(text: String): POSPrinter {
        connection.sendData(text.toByteArray())
        return this
    }

    /**
     * GS v 0: the image scaled to width dots, its height in proportion, one bit a dot, set where
     * the pixel is dark and not transparent.
     */
    fun printBitmap(bitmap: Bitmap, alignment: Int, width: Int): POSPrinter {
        val height = maxOf(1, bitmap.height * width / bitmap.width)
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        val rowBytes = (width + 7) / 8
        val raster = ByteArray(rowBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val p = pixels[y * width + x]
                val luminance = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000
                if (Color.alpha(p) >= 128 && luminance < 128) {
                    val i = y * rowBytes + x / 8
                    raster[i] = (raster[i].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        send(ESC, 'a'.code, alignment)
        send(GS, 'v'.code, '0'.code, 0, rowBytes and 0xFF, rowBytes shr 8, height and 0xFF, height shr 8)
        connection.sendData(raster)
        send(ESC, 'a'.code, 0)
        return this
    }

    /** GS ( k: stores the text as a QR code's data (function 80), then prints it (function 81). */
    fun printQRCode(text: String): POSPrinter {
        val data = text.toByteArray()
        val length = data.size + 3
        send(GS, '('.code, 'k'.code, length and 0xFF, length shr 8, 0x31, 0x50, 0x30)
        connection.sendData(data)
        send(GS, '('.code, 'k'.code, 3, 0, 0x31, 0x51, 0x30)
        return this
    }

    /** ESC d n: prints what is buffered and feeds n lines. */
    fun feedLine(lines: Int): POSPrinter {
        send(ESC, 'd'.code, lines)
        return this
    }

    private companion object {
        const val ESC = 0x1B
        const val GS = 0x1D
    }
}
