/* Replacement for the printer SDK's entry point (the SDK is not served); only Bluetooth is made. */
package net.posprinter

import android.content.Context

object POSConnect {
    const val DEVICE_TYPE_BLUETOOTH = 2
    const val CONNECT_SUCCESS = 1
    const val CONNECT_FAIL = 2

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun createDevice(type: Int): IDeviceConnection {
        require(type == DEVICE_TYPE_BLUETOOTH) { "unsupported device type $type" }
        return BluetoothConnection(appContext)
    }
}
