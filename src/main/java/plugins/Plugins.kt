/*
 * Gives global access to the application context and sends requests to a bound service over a raw
 * Binder transaction. Both public calls pack their arguments into a list and write it to a Parcel.
 * They then transact with the first user transaction code and read back a single value. That value
 * goes to onResponse and is also returned, and null is returned when the service rejects the call.
 */
package plugins

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import app.core.AppState
import app.core.ServiceBinder

object GlobalContext {
  /**
   * Throws NullPointerException if read before App.onCreate has set AppState.application.
   */
  val context: Context get() = AppState.application!!
}

class RemotePlugin(intent: Intent) : ServiceBinder(intent) {
  /**
   * Sends [serviceName, service, data]; callback runs after transact returns, even when the result
   * is null, but not if it throws.
   */
  fun callService(
      binder: IBinder,
      serviceName: String,
      service: String,
      data: ArrayList<Any?>,
      onResponse: (Any?) -> Unit,
      callback: () -> Unit,
  ): Any? = transact(binder, arrayListOf(serviceName, service, data), onResponse).also { callback() }

  /**
   * Sends [event, data] with no completion callback.
   */
  fun dispatchToService(binder: IBinder, event: String, data: ArrayList<Any?>, onResponse: (Any?) -> Unit): Any? =
      transact(binder, arrayListOf(event, data), onResponse)

  // Null when the service refuses the transaction.
  private fun transact(binder: IBinder, request: ArrayList<Any?>, onResponse: (Any?) -> Unit): Any? {
    // Both parcels come from a pool, and the finally block recycles them on every exit, including
    // the early null return.
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.writeList(request)
      // Flags 0 make a two-way call that blocks until the service replies; false means the service
      // did not handle the code.
      if (!binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)) return null
      // Reads one value using this class's loader so that list and app types can be unmarshalled;
      // onResponse sees the value before it is returned.
      return reply.readValue(javaClass.classLoader).also(onResponse)
    } finally {
      data.recycle()
      reply.recycle()
    }
  }
}
