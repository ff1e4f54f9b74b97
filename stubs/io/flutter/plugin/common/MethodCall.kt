/* Stand-in for Flutter's MethodCall: a method's name and its arguments. */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /** One value of a map argument; null when there is no map or no such key. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
