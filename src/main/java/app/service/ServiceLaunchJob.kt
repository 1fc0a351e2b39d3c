/*
 * Launches a named service call on the remote service. It suspends until the service state is
 * non-null, runs the call on the default dispatcher, and returns its result. A null result fails
 * with the state's message.
 */
package app.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import plugins.RemotePlugin

suspend fun RemotePlugin.launchService(
    serviceName: String,
    service: String,
    data: ArrayList<Any?>,
    onResponse: (Any?) -> Unit,
    callback: () -> Unit,
): Any {
    val state = serviceState.filterNotNull().first()
    val binder = state.first ?: throw Exception(state.second)
    val result = withContext(Dispatchers.Default) {
        callService(binder, serviceName, service, data, onResponse, callback)
    }
    if (result != null) {
        return result
    }
    throw Exception(state.second)
}
