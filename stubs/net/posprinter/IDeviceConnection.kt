/*
 * Replacement for the printer SDK's device connection (the SDK is not served): one link to a
 * printer, opened with connect, written to by POSPrinter, and closed with close.
 */
package net.posprinter

interface IDeviceConnection {
    /** True while the link to the printer is open. */
    val isConnect: Boolean

    /** Opens the link to the printer at address; the listener is told the outcome. */
    fun connect(address: String, listener: IConnectListener)

    /** Writes bytes to the printer; throws when the link is not open or the write fails. */
    fun sendData(data: ByteArray)

    fun close()
}

/** Told the outcome of connect: status is POSConnect.CONNECT_SUCCESS or CONNECT_FAIL. */
fun interface IConnectListener {
    fun onStatus(status: Int, address: String, message: String?)
}
