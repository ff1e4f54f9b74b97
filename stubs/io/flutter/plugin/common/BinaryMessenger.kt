/*
 * Stand-in for Flutter's BinaryMessenger: it passes nothing to Dart, but holds each channel's
 * handler under the channel's name, where whoever plays the Dart side reaches it.
 */
package io.flutter.plugin.common

class BinaryMessenger {

    private val handlers = mutableMapOf<String, Any>()

    /** null removes the channel's handler. */
    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun handler(channel: String): Any? = handlers[channel]
}
