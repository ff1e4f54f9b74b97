/*
 * Stand-in for the Flutter engine's BinaryMessenger: instead of passing encoded messages to Dart,
 * it holds each channel's handler under the channel's name, so that whoever plays the Dart side
 * calls a method, or listens to and cancels a stream, by channel name.
 */
package io.flutter.plugin.common

class BinaryMessenger {

    private val handlers = mutableMapOf<String, Any>()

    /** Sets the handler of a channel; null removes it. */
    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The handler set on a channel, or null when it has none. */
    fun handler(channel: String): Any? = handlers[channel]
}
