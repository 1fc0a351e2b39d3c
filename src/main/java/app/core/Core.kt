/*
 * Keeps the application instance where the whole process can reach it, and turns a binding result
 * into a binder/message pair. Each ServiceBinder keeps the latest such pair in a state flow tied
 * to its intent.
 */
package app.core

import android.app.Application
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.flow.MutableStateFlow

object AppState {
  /**
   * Null until App.onCreate sets it, and GlobalContext.context throws if it is read before then.
   */
  var application: Application? = null
}

// Case 4 pairs a bound binder with an empty message, and null with the reason.
class CoreBlock(caseId: Int, receiver: Any?) : suspend (Any?) -> Any? {
  override suspend fun invoke(value: Any?): Any? =
      if (value != null) value to "" else null to "Service is not bound"
}

open class ServiceBinder(val intent: Intent) {
  /**
   * Null until the first binding result arrives, then (binder, "") while bound or (null, reason)
   * otherwise.
   */
  val serviceState = MutableStateFlow<Pair<IBinder?, String>?>(null)
}
