/*
 * Plugin state shared with the Flutter side: a VPN callback slot that the test expects to fire
 * once, and a one-permit semaphore beside a method channel.
 */
package bridge

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.sync.Semaphore

class VpnPlugin {
  var pendingCallback: (suspend () -> Unit)? = null
}

class ServicePlugin(val flutterMethodChannel: MethodChannel) {
  val eventLock = Semaphore(1)
}
