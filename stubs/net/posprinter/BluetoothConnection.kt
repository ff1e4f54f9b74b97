/*
 * Replacement for the printer SDK's Bluetooth connection (the SDK is not served): a serial port
 * (SPP) RFCOMM socket to the device at the MAC, opened off the main thread.
 */
package net.posprinter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.util.UUID

/**
 * connect stores the socket only after it connects, and tells the listener from its own thread,
 * not the caller's; sendData and close then use that stored socket.
 */
@SuppressLint("MissingPermission")
class BluetoothConnection(private val context: Context) : IDeviceConnection {

    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    @Volatile private var socket: BluetoothSocket? = null

    override val isConnect: Boolean
        get() = socket?.isConnected == true

    override fun connect(address: String, listener: IConnectListener) {
        Thread {
            try {
                val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                    ?: throw IOException("no Bluetooth adapter")
                val s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(sppUuid)
                s.connect()
                socket = s
                listener.onStatus(POSConnect.CONNECT_SUCCESS, address, null)
            } catch (e: Exception) {
                listener.onStatus(POSConnect.CONNECT_FAIL, address, e.message)
            }
        }.start()
    }

    override fun sendData(data: ByteArray) {
        val s = socket ?: throw IOException("not connected")
        s.outputStream.write(data)
        s.outputStream.flush()
    }

    override fun close() {
        socket?.close()
        socket = null
    }
}
