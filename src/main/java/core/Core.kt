/*
 * Watches the service run state for the Flutter side. Each RunState becomes an event name, with
 * PENDING becoming null; the names are pushed into a producer and forwarded to
 * ServicePlugin.sendEvent. A shared mutex lets batched work run one batch at a time.
 */
package core

import app.service.RunState
import app.service.ServiceState
import app.service.SuspendBlock
import app.service.sendEvent
import bridge.ServicePlugin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

class Batch(val items: ArrayList<Any?>)

object SharedLock {
  val mutex = kotlinx.coroutines.sync.Mutex()
}

class ServiceObserver(private val plugin: ServicePlugin) {
  val service = ServiceState.runState

  /**
   * START and STOP map to their names, while PENDING maps to null so it can be left out.
   */
  fun createListener(): (RunState) -> String? = { if (it == RunState.PENDING) null else it.name }

  suspend fun ProducerScope<Any?>.observeService(service: Flow<RunState>, listener: (RunState) -> String?) {
    // send suspends while the channel is full, so a slow consumer slows this collection; StateFlow
    // still merges states that change faster than they are read.
    service.collect { send(listener(it)) }
  }

  suspend fun onWatchStart() {
    // This is the same case-0 start the tests use, and it moves ServiceState to START.
    SuspendBlock(0, null, null)(null)
  }

  /**
   * The value must be a non-null String; null or any other type makes the cast throw.
   */
  suspend fun onServiceChange(value: Any?) = plugin.sendEvent(value as String)
}
