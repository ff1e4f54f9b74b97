/*
 * Stand-in for the Flutter engine: it runs no Dart, and only carries the DartExecutor whose
 * messenger the channels are set up on.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
