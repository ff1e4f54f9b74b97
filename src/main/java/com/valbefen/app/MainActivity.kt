/*
 * Hosts the Flutter UI and keeps one XprinterPlugin, created once the engine is configured, fed
 * the activity's permission results, and disposed before the activity is destroyed.
 */
package com.valbefen.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    private var xprinter: XprinterPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        xprinter = XprinterPlugin(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes only the code and grants on; the plugin ignores request codes that are not its
        // own.
        xprinter?.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        // Disposing first detaches the channel handlers and the receiver while the activity is
        // still alive.
        xprinter?.dispose()
        xprinter = null
        super.onDestroy()
    }
}
