/*
 * Checks the activity's start and teardown through the Dart helper. setup() takes the activity
 * through onCreate, so the plugin's channels are already on the engine's messenger when each test
 * calls them. The teardown test first opens a scan and a printer connection. It then destroys the
 * activity and expects discovery stopped, no receivers left, the socket closed and the handlers of
 * all three channels gone.
 */
package com.valbefen.app

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The controller is kept, not just the activity, so the teardown test can drive pause, stop
     * and destroy in that order.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = Dart(controller.get())

    @Test
    fun startCreatesThePluginWhoseChannelsAnswer() {
        assertEquals(listOf(true), dart.call("init"))
        assertEquals(listOf(false), dart.listen("xprinter/status"))
        assertEquals(listOf("error:BT"), dart.listen("xprinter/scan"))
        assertEquals(listOf("notImplemented"), dart.call("beep"))
    }

    @Test
    fun destroyStopsDiscoveryClosesTheConnectionAndDetachesTheChannels() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        shadowOf(dart.adapter).setEnabled(true)
        dart.listen("xprinter/scan")
        val mac = "00:11:22:33:44:55"
        dart.printer(mac)
        dart.connect(mac)

        controller.pause().stop().destroy()
        assertFalse(dart.adapter.isDiscovering)
        assertTrue(app.registeredReceivers.isEmpty())
        assertFalse(dart.socket(mac).isConnected)
        for (channel in listOf("xprinter/methods", "xprinter/scan", "xprinter/status")) assertNull(dart.messenger.handler(channel))
    }
}
