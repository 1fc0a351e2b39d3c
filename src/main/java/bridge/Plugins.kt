package bridge

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.sync.Semaphore

class VpnPlugin {
  var m_prot: (suspend () -> Unit)? = null
}

class ServicePlugin(val flutterMethodChannel: MethodChannel) {
  val m_lock = Semaphore(1)
}
