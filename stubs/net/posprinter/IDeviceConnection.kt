/* Replacement for the printer SDK's device connection (the SDK is not served). */
package net.posprinter

interface IDeviceConnection {
    /** True while the link to the printer is open. */
    val isConnect: Boolean

    /** Opens the link; the listener is told POSConnect.CONNECT_SUCCESS or CONNECT_FAIL. */
    fun connect(address: String, listener: IConnectListener)

    /** Throws when the link is not open or the write fails. */
    fun sendData(data: ByteArray)

    fun close()
}

fun interface IConnectListener {
    fun onStatus(status: Int, address: String, message: String?)
}
