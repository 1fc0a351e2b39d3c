// Stand-in for the remote service process: it answers each transaction with the request list it read.
package remote

import android.os.Binder
import android.os.Parcel

class RemoteService : Binder() {
  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    reply?.writeValue(data.readArrayList(javaClass.classLoader))
    return true
  }
}
