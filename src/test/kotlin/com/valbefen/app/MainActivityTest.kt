package com.valbefen.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startCreatesThePluginOnTheEngineAndItsChannelsAnswer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        assertEquals(listOf(true), dart.call("init"))
        assertEquals(listOf(false), dart.listen("xprinter/status"))
        assertEquals(listOf("error:BT"), dart.listen("xprinter/scan"))
    }
}
