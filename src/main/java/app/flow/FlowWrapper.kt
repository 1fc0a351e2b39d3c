/*
 * Buffers a flow with the given capacity, then maps each element through CoreBlock, so a binder
 * becomes (binder, "") and null becomes (null, "Service is not bound").
 */
package app.flow

import app.core.CoreBlock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.map

class FlowWrapper(flow: Flow<Any?>, block: CoreBlock, capacity: Int) :
    Flow<Any?> by flow.buffer(capacity).map(block)
