/*
 * Bridges Flutter to a Bluetooth receipt printer through three channels. A method channel handles
 * permissions, connection and printing. A scan event stream lists bonded devices and then streams
 * newly found classic ones, while a status stream reports connection state. Listening on the scan
 * stream starts discovery, and cancelling it stops discovery and unregisters the receiver. One
 * shared connection is replaced by connect, required by the print calls and closed by dispose, and
 * events are posted to the main looper before reaching the sinks.
 */
package com.valbefen.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import net.posprinter.IDeviceConnection
import net.posprinter.POSConnect
import net.posprinter.POSPrinter

/**
 * المسح يسرد الأجهزة المقترنة + يستقبل الأجهزة الجديدة أثناء الفحص
 * (ACTION_FOUND).
 */
@SuppressLint("MissingPermission")
class XprinterPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val CH_METHODS = "xprinter/methods"
        private const val CH_SCAN = "xprinter/scan"
        private const val CH_STATUS = "xprinter/status"
        /**
         * Request code passed to requestPermissions; onRequestPermissionsResult answers only
         * results that carry this same code.
         */
        private const val REQ_PERMISSIONS = 46849
        /**
         * Kept in the companion so POSConnect.init runs once per process, even when the activity
         * and plugin are recreated.
         */
        @Volatile private var sdkInitialized = false
    }

    private val main = Handler(Looper.getMainLooper())
    private val methodChannel = MethodChannel(messenger, CH_METHODS)
    private val scanChannel = EventChannel(messenger, CH_SCAN)
    private val statusChannel = EventChannel(messenger, CH_STATUS)

    /**
     * Non-null only while Flutter listens on the scan stream; devices emitted while it is null are
     * dropped.
     */
    private var scanSink: EventChannel.EventSink? = null
    private var statusSink: EventChannel.EventSink? = null
    private var connection: IDeviceConnection? = null
    /**
     * Holds the Flutter call waiting on the permission dialog until onRequestPermissionsResult
     * answers and clears it.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null
    /**
     * Tracks registration so the receiver is registered once and unregistered only when it is
     * registered.
     */
    private var receiverRegistered = false

    /**
     * Lazy, so the system service is looked up on first use; it is null when no BluetoothManager
     * or adapter exists.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        manager?.adapter
    }

    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                    )
                    // Skips BLE-only and bonded devices, because bonded ones were already emitted
                    // from bondedDevices when discovery started; classic and dual-mode unbonded
                    // devices pass.
                    if (device != null && device.type != BluetoothDevice.DEVICE_TYPE_LE &&
                        device.bondState != BluetoothDevice.BOND_BONDED
                    ) {
                        emitDevice(device, bonded = false)
                    }
                }
            }
        }
    }

    init {
        methodChannel.setMethodCallHandler(this)
        scanChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, events: EventChannel.EventSink?) {
                // Setting the sink before startDiscovery matters, because the bonded list is
                // emitted right away and would be dropped with a null sink.
                scanSink = events
                startDiscovery()
            }

            override fun onCancel(args: Any?) {
                stopDiscovery()
                scanSink = null
            }
        })
        statusChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, events: EventChannel.EventSink?) {
                statusSink = events
                // Sends the current state on subscribe, so a new listener gets false when no
                // connection exists yet.
                events?.success(connection?.isConnect ?: false)
            }

            override fun onCancel(args: Any?) {
                statusSink = null
            }
        })
    }

    private fun ensureSdkInitialized() {
        if (!sdkInitialized) {
            POSConnect.init(activity.applicationContext)
            sdkInitialized = true
        }
    }

    private fun requiredPermissions(): Array<String> {
        // Android 12 and later use the Bluetooth scan and connect permissions, while older
        // releases need location permission for discovery.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }
    }

    private fun hasPermissions(): Boolean {
        return requiredPermissions().all {
            ContextCompat.checkSelfPermission(activity, it) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestPermissions(result: MethodChannel.Result) {
        // When everything is already granted, the call answers true at once and no dialog is
        // shown.
        if (hasPermissions()) {
            result.success(true)
            return
        }
        // While the dialog is showing, a second call answers false, as Android denies a second
        // request, and the first caller keeps waiting on the dialog.
        if (pendingPermissionResult != null) {
            result.success(false)
            return
        }
        pendingPermissionResult = result
        ActivityCompat.requestPermissions(activity, requiredPermissions(), REQ_PERMISSIONS)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != REQ_PERMISSIONS) return false
        // An empty grant array, as when the request is interrupted, counts as denied; otherwise
        // every permission must be granted.
        val granted = grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        pendingPermissionResult?.success(granted)
        pendingPermissionResult = null
        return true
    }

    private fun startDiscovery() {
        val adapter = bluetoothAdapter
        // Reports through the scan stream rather than throwing, so no discovery starts and the
        // receiver stays unregistered.
        if (adapter == null || !adapter.isEnabled || !hasPermissions()) {
            scanSink?.error("BT", "البلوتوث غير متاح أو لا توجد صلاحية", null)
            return
        }
        // Bonded devices come first with bonded=true, and the receiver filters them out of later
        // ACTION_FOUND broadcasts so none is listed twice.
        adapter.bondedDevices?.forEach { emitDevice(it, bonded = true) }
        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            }
            activity.registerReceiver(discoveryReceiver, filter)
            receiverRegistered = true
        }
        // Cancels a running discovery so each listen begins a fresh scan.
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        adapter.startDiscovery()
    }

    private fun stopDiscovery() {
        // Each step swallows exceptions so stopping always reaches the unregister and flag reset,
        // also when called from dispose.
        try {
            if (bluetoothAdapter?.isDiscovering == true) {
                bluetoothAdapter?.cancelDiscovery()
            }
        } catch (_: Exception) {
        }
        if (receiverRegistered) {
            try {
                activity.unregisterReceiver(discoveryReceiver)
            } catch (_: Exception) {
            }
            receiverRegistered = false
        }
    }

    private fun emitDevice(device: BluetoothDevice, bonded: Boolean) {
        val map = mapOf(
            "name" to (device.name ?: "غير معروف"),
            "mac" to device.address,
            "bonded" to bonded
        )
        // Posted to the main looper so the sink is used on the platform thread; the sink is read
        // when the post runs, so a device arriving after cancel is dropped.
        main.post { scanSink?.success(map) }
    }

    private fun connect(mac: String, result: MethodChannel.Result) {
        ensureSdkInitialized()
        try {
            // Any previous connection is closed first, with failures ignored, so only one
            // connection is held.
            connection?.close()
        } catch (_: Exception) {
        }
        val conn = POSConnect.createDevice(POSConnect.DEVICE_TYPE_BLUETOOTH)
        connection = conn
        conn.connect(mac) { status, _, _ ->
            val ok = status == POSConnect.CONNECT_SUCCESS
            // The connect callback's outcome goes out on the status stream: CONNECT_SUCCESS sends
            // true and any other status sends false.
            main.post { statusSink?.success(ok) }
        }
        // Answers true as soon as the attempt starts, before the callback fires; callers learn the
        // real outcome from the status stream.
        result.success(true)
    }

    private fun printBitmap(bytes: ByteArray, width: Int, result: MethodChannel.Result) {
        val conn = connection
        // Printing needs a current connection that reports connected, otherwise the call fails
        // with NOT_CONNECTED.
        if (conn == null || !conn.isConnect) {
            result.error("NOT_CONNECTED", "الطابعة غير متصلة", null)
            return
        }
        // decodeByteArray returns null for bytes that are not a decodable image, which becomes a
        // DECODE error.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bmp == null) {
            result.error("DECODE", "تعذّر قراءة الصورة", null)
            return
        }
        try {
            // Each print builds a fresh POSPrinter over the shared connection, initializes the
            // printer, prints the bitmap at the given width and then feeds three lines.
            POSPrinter(conn)
                .initializePrinter()
                .printBitmap(bmp, 1, width)
                .feedLine(3)
            result.success(true)
        } catch (e: Exception) {
            result.error("PRINT", e.message, null)
        }
    }

    private fun printTest(result: MethodChannel.Result) {
        val conn = connection
        if (conn == null || !conn.isConnect) {
            result.error("NOT_CONNECTED", "الطابعة غير متصلة", null)
            return
        }
        try {
            // Prints a fixed sample of title text, a plain line and a QR code, then feeds three
            // lines; any SDK exception becomes a PRINT error carrying its message.
            POSPrinter(conn).initializePrinter()
                .printText("VALBEFEN\n", 1, 8, 1)
                .printString("Printer test OK\n")
                .printQRCode("VALBEFEN")
                .feedLine(3)
            result.success(true)
        } catch (e: Exception) {
            result.error("PRINT", e.message, null)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                ensureSdkInitialized()
                result.success(true)
            }
            "hasPermissions" -> result.success(hasPermissions())
            "requestPermissions" -> requestPermissions(result)
            "connect" -> {
                val mac = call.argument<String>("mac")
                // A null, empty or whitespace-only mac is rejected before any connection is closed
                // or created.
                if (mac.isNullOrBlank()) {
                    result.error("ARG", "mac مطلوب", null)
                } else {
                    connect(mac, result)
                }
            }
            "disconnect" -> {
                connection?.close()
                // Drops the reference even when none existed, so isConnected reports false
                // afterwards.
                connection = null
                result.success(true)
            }
            "isConnected" -> result.success(connection?.isConnect == true)
            "printBitmap" -> {
                val bytes = call.argument<ByteArray>("bytes")
                // Width falls back to 576 pixels when the call omits it, so a call with no width
                // argument prints at 576.
                val widthPx = call.argument<Int>("width") ?: 576
                if (bytes == null) {
                    result.error("ARG", "bytes مطلوب", null)
                } else {
                    printBitmap(bytes, widthPx, result)
                }
            }
            "printTest" -> printTest(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Called from the activity's onDestroy; after it runs, no further calls or stream events reach
     * this instance.
     */
    fun dispose() {
        stopDiscovery()
        try {
            connection?.close()
        } catch (_: Exception) {
        }
        connection = null
        methodChannel.setMethodCallHandler(null)
        scanChannel.setStreamHandler(null)
        statusChannel.setStreamHandler(null)
    }
}
