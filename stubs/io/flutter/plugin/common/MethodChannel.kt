// Stand-in for Flutter's MethodChannel (the Flutter engine is not served): calls go to the Dart side given.
package io.flutter.plugin.common

class MethodChannel(private val dart: (String, Any?) -> Unit) {
  /**
   * The callback is ignored and never answered here, unlike Flutter, which hands the Dart side's
   * reply to its Result.
   */
  fun invokeMethod(method: String, arguments: Any?, callback: Any?) = dart(method, arguments)
}
