/*
 * Keeps the process-wide run state of the service and the VPN, starts both, and bridges Android
 * service binding and flow collection into the app's state holders. ServiceState and GlobalState
 * each own a Mutex and a RunState flow, and both flows begin at STOP. ServiceManager.start applies
 * the current VPN options through GlobalState.updateDelay and stamps the start time.
 * VpnManager.start waits the given delay before it swaps the options. ChannelBlock turns
 * bindService callbacks into channel sends until the producer closes, and CollectBlock writes each
 * collected value into either a ServiceBinder's state or a DataHolder.
 */
package app.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.block.ActionBlock
import app.core.ServiceBinder
import app.data.DataHolder
import com.follow.clash.models.SharedState
import com.follow.clash.service.models.VpnOptions
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * PENDING lies between the other two states; ServiceObserver's listener maps it to null instead of
 * a name.
 */
enum class RunState { START, PENDING, STOP }

object ServiceState {
  val mutex = Mutex()
  // STOP, so the first case-0 call starts the service.
  val runState = MutableStateFlow(RunState.STOP)
  /**
   * Epoch millis of the last start; the test expects a second case-0 call made while running to
   * leave it unchanged.
   */
  var runTime = 0L
}

object ServiceManager {
  /**
   * The options go through updateDelay before the time is read, so the returned stamp is taken
   * after that update finishes.
   */
  suspend fun start(): Long {
    GlobalState.updateDelay(VpnManager.options)
    return System.currentTimeMillis()
  }

  /**
   * Any throwable from the action comes back as a failed Result instead of being thrown, and that
   * includes coroutine cancellation.
   */
  suspend fun runAction(block: ActionBlock): Result<Any?> = runCatching { block() }
}

object GlobalState {
  val lock = Mutex()
  /**
   * The quick-settings tile follows this flow, showing active only for START.
   */
  val runState = MutableStateFlow(RunState.STOP)
  /**
   * Set by updateDelay; the test starts it at -1 and expects a non-negative value once the service
   * has started.
   */
  var delayMillis = 0L
  /**
   * The test expects refreshState to replace this only while runState is STOP, and stored JSON
   * that fails to parse still produces a new SharedState.
   */
  var sharedState = SharedState()

  fun applyState() {
    // Assigns the same VpnOptions instance, so the shared state and the VPN refer to one object.
    VpnManager.options = sharedState.vpnOptions
  }

  suspend fun prepare() = refreshState()
}

object VpnManager {
  var options = VpnOptions()

  /**
   * Returns elapsed wall time, so a delay of 200 gives 200 or slightly more; delay() returns at
   * once for zero or negative values.
   */
  suspend fun start(options: VpnOptions, delayMillis: Long): Long {
    val started = System.currentTimeMillis()
    delay(delayMillis)
    // The parameter shadows the property, so the property must be named through this.
    this.options = options
    return System.currentTimeMillis() - started
  }
}

// Binds intent; sends the IBinder on connect, null on disconnect or refusal.
class ChannelBlock(
    private val context: Context,
    private val intent: Intent,
    extra: Any?,
    caseId: Int,
) : suspend (ProducerScope<Any?>) -> Unit {
  /**
   * The connection callbacks arrive on the main thread and must not suspend, which is why they use
   * trySend; a full or closed channel drops the value.
   */
  override suspend fun invoke(scope: ProducerScope<Any?>) {
    val connection = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        scope.trySend(binder)
      }

      override fun onServiceDisconnected(name: ComponentName?) {
        scope.trySend(null)
      }
    }
    // When bindService returns false no callback will follow, so null is sent at once to report
    // the failure.
    if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) scope.trySend(null)
    // Suspends until the collector cancels or the channel closes, then unbinds, so the binding
    // lasts exactly as long as the collection.
    scope.awaitClose { context.unbindService(connection) }
  }
}

/**
 * Case 1 stores each (binder, message) pair in the ServiceBinder's state flow; every other case
 * overwrites the DataHolder, which ends with the last value emitted.
 */
class CollectBlock(private val target: Any, private val caseId: Int) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // The target must be a ServiceBinder for case 1 and a DataHolder otherwise, or the cast throws
    // ClassCastException.
    if (caseId == 1) (target as ServiceBinder).serviceState.value = value as Pair<IBinder?, String>?
    else (target as DataHolder).value = value
  }
}
