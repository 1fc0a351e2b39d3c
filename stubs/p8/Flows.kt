// Stand-in for a library's flow operators.
package p8

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

class b_2(private val flow: Flow<Any?>) {
  suspend fun a(scope: ProducerScope<Any?>) = flow.collect { scope.send(it) }
}

class c_2(val W: Flow<Any?>)
