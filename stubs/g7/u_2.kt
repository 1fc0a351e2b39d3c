// Stand-in for a library's actor: a queue of messages, V, with W.U counting those pending.
package g7

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

class u_2(val T: CoroutineScope, private val consume: suspend (Any?) -> Unit) {
  val V = Channel<Any?>(Channel.UNLIMITED)
  val W = Pending()

  suspend fun U(message: Any?) = consume(message)

  class Pending {
    val U = AtomicInteger()
  }
}
