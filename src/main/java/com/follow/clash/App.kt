/*
 * Registers the application instance for global lookup at startup, and runs a quick-settings tile
 * that mirrors GlobalState's run state. Updates reach the tile only between onStartListening,
 * which launches the binding coroutine, and onStopListening, which cancels it.
 */
package com.follow.clash

import android.app.Application
import android.service.quicksettings.Tile
import app.core.AppState
import app.service.GlobalState
import app.service.RunState
import app.service.bindTile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class App : Application() {
  override fun onCreate() {
    super.onCreate()
    // This must run before anything reads AppState.application or GlobalContext.context.
    AppState.application = this
  }
}

class TileService : android.service.quicksettings.TileService() {
  private var job: Job? = null

  override fun onStartListening() {
    // Dispatchers.Unconfined runs the coroutine on the calling thread until its first suspension,
    // and the test checks the tile straight after this call.
    job = CoroutineScope(Dispatchers.Unconfined).launch { GlobalState.bindTile(this@TileService) }
  }

  override fun onStopListening() {
    job?.cancel()
  }

  fun refreshTile(state: RunState) {
    // Both PENDING and STOP show the tile as inactive.
    qsTile.state = if (state == RunState.START) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
    qsTile.updateTile()
  }
}
