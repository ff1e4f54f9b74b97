/* Stand-in for Flutter's DartExecutor: it holds the engine's one BinaryMessenger. */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
