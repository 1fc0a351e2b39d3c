/*
 * Jobs that reload persisted state while stopped, mirror the run state onto a tile, run a pending
 * callback once, and collect service callbacks as a flow.
 */
package app.service

import android.content.Context
import bridge.VpnPlugin
import com.follow.clash.TileService
import com.follow.clash.models.SharedState
import com.google.gson.Gson
import core.ServiceObserver
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.withLock
import plugins.GlobalContext

suspend fun GlobalState.refreshState() = lock.withLock {
  // State is reloaded only while stopped, so a running session keeps its settings.
  if (runState.value == RunState.STOP) {
    val context: Context = GlobalContext.context
    var state: SharedState

    try {
      val jsonStringState = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
          .getString("flutter.sharedState", "")
      // Any exception while reading or parsing falls back to a default SharedState.
      state = Gson().fromJson(jsonStringState, SharedState::class.java)
    } catch (e: Exception) {
      state = SharedState()
    }
    sharedState = state
    applyState()
  }
}

suspend fun GlobalState.bindTile(tileService: TileService) {
  prepare()
  // This collection suspends for as long as the flow keeps emitting.
  runState.collect { state ->
    tileService.refreshTile(state)
  }
}

suspend fun VpnPlugin.updateHolder() {
  pendingCallback?.invoke()
  // Clearing after invoking means each stored callback runs at most once.
  pendingCallback = null
}

suspend fun ServiceObserver.watchService() {
  val listener = createListener()
  // Turns the service callbacks into a flow and handles every non-null value.
  callbackFlow<Any?> {
    observeService(service, listener)
  }.filterNotNull()
      .onStart { onWatchStart() }
      .collect { value ->
        onServiceChange(value)
      }
}
