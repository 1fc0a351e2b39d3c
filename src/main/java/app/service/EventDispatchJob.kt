/*
 * Suspending helpers that limit concurrent access and forward work to a bound service. Events go
 * to the platform channel under a semaphore permit, and remote calls wait for a resolved service
 * state. Migrations run in sequence, and batch blocks run under a global mutex.
 */
package app.service

import androidx.datastore.core.DataMigration
import bridge.ServicePlugin
import core.Batch
import core.SharedLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import plugins.RemotePlugin

/**
 * Only as many callers as eventLock has permits can invoke the channel at once, and the call's
 * result is discarded.
 */
suspend fun ServicePlugin.sendEvent(eventName: String) {
  eventLock.withPermit {
    flutterMethodChannel.invokeMethod("event", eventName, null)
  }
}

suspend fun RemotePlugin.dispatchEvent(
    event: String,
    data: ArrayList<Any?>,
    onResponse: (Any?) -> Unit
): Any {
  // Waits until the remote service is bound or has reported an error.
  val channel = serviceState.filterNotNull().first()
  // A null binder means the state carries only an error message, which becomes the exception text.
  val service = channel.first ?: throw Exception(channel.second)
  val response = withContext(Dispatchers.Default) {
    dispatchToService(service, event, data, onResponse)
  }
  // A null response counts as failure and reuses the state's message.
  if (response != null) {
    return response
  }
  throw Exception(channel.second)
}

suspend fun <T> runMigrations(
    migrations: List<DataMigration<T>>,
    cleanUps: ArrayList<suspend () -> Unit>,
    initialData: T
): T {
  var currentData = initialData
  for (migration in migrations) {
    // Each migration sees the previous one's output. Cleanups are only queued here, so with three
    // migrations where only the second applies, cleanUps gains one entry.
    if (migration.shouldMigrate(currentData)) {
      cleanUps.add { migration.cleanUp() }
      currentData = migration.migrate(currentData)
    }
  }
  return currentData
}

suspend fun runLocked(items: ArrayList<Any?>, block: suspend (Batch) -> Any?) {
  SharedLock.mutex.withLock {
    block(Batch(items))
  }
}
