/* Stand-in for the Flutter engine: it runs no Dart and only carries its DartExecutor. */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
