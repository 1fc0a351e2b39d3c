// Stand-in for the data store library's internals, which it keeps internal: a store kept as a file's text.
package k1

import java.io.File

open class w0_2

class d_2(val b: Any?) : w0_2()

class p0_2(val error: Throwable, val version: Int) : w0_2()

class o0_2(val transform: suspend (Any?) -> Any?)

fun interface j_2 {
  suspend fun updateData(transform: suspend (Any?) -> Any?): Any?
}

class Coordinator {
  var version = 0

  fun a() = version
}

class d0_2(private val file: File) : j_2 {
  private val coordinator = Coordinator()

  fun f() = coordinator

  /**
   * Runs with no lock and always writes, unlike DataStore, which serialises transforms and skips
   * writing unchanged data.
   */
  override suspend fun updateData(transform: suspend (Any?) -> Any?) = b(this, o0_2(transform))

  companion object {
    fun e(store: d0_2, requireLock: Boolean): w0_2 = d_2(store.file.readText())

    suspend fun b(store: d0_2, update: o0_2): Any? {
      val data = update.transform(store.file.readText())
      store.file.writeText(data.toString())
      store.coordinator.version++
      return data
    }
  }
}
