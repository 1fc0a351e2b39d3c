/*
 * Runs one of twelve suspend bodies chosen by an integer case id, each casting the stored receiver
 * and argument to the types it needs. Callers go through invoke, which builds a fresh instance
 * with create and runs invokeSuspend on it, so the called instance is never changed. Only case0
 * touches shared state, the run state in ServiceState, and only under its mutex.
 */
package app.service

import android.os.PowerManager
import app.action.Action
import app.block.ActionBlock
import app.callback.ResultCallback
import app.core.AppState
import app.core.CoreBlock
import app.core.ServiceBinder
import app.data.DataHolder
import app.flow.FlowWrapper
import app.monitor.ScreenMonitor
import g7.u_2
import k1.d0_2
import k1.d_2
import k1.j_2
import k1.o0_2
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.sync.withLock
import p8.b_2
import p8.c_2
import r4.yb

class SuspendBlock(
    private val caseId: Int,
    private val receiver: Any?,
    private val argument: Any?,
) {
    // Blocks 2, 3 and 5 carry their receiver from construction; the others take the invocation value.
    fun create(value: Any?): SuspendBlock = when (caseId) {
        2, 3, 5 -> SuspendBlock(caseId, receiver, argument)
        else -> SuspendBlock(caseId, value, argument)
    }

    /**
     * For example, invoke(x) on a case 8 block runs case8 with x as the collector, while a case 3
     * block ignores x and keeps its Action.
     */
    suspend operator fun invoke(value: Any?): Any? =
        create(value).invokeSuspend()

    /**
     * Id 11 and every id outside 0 to 10, negatives included, fall through to case11.
     */
    suspend fun invokeSuspend(): Any? = when (caseId) {
        0 -> case0()
        1 -> case1()
        2 -> case2()
        3 -> case3()
        4 -> case4()
        5 -> case5()
        6 -> case6()
        7 -> case7()
        8 -> case8()
        9 -> case9()
        10 -> case10()
        else -> case11()
    }

    // Moves STOP to START through PENDING under the lock; falls back to STOP if the start call fails.
    private suspend fun case0(): Any? {
        ServiceState.mutex.withLock {
            val state = ServiceState.runState
            // States other than STOP make this a no-op, so repeated calls start the service at
            // most once per STOP.
            if (state.value == RunState.STOP) {
                state.value = RunState.PENDING
                try {
                    // The mutex is held across start(), so a concurrent caller waits, then finds
                    // START and does nothing.
                    ServiceState.runTime = ServiceManager.start()
                    state.value = RunState.START
                } finally {
                    // This only matches when start() threw, because success already set START. The
                    // exception still propagates after the state is restored to STOP.
                    if (state.value == RunState.PENDING) {
                        state.value = RunState.STOP
                    }
                }
            }
        }
        return Unit
    }

    private suspend fun case1(): Any? {
        val binder = argument as ServiceBinder
        try {
            // A null application throws inside the try and is swallowed like any other failure, so
            // the method still returns Unit.
            val application = AppState.application!!
            val flow = callbackFlow<Any?>(ChannelBlock(application, binder.intent, null, 2))
            FlowWrapper(flow, CoreBlock(4, null), 14).collect(CollectBlock(binder, 1))
        } catch (e: Throwable) {
            // Failures are ignored.
        }
        return Unit
    }

    /**
     * Case 2 keeps its receiver in create, so this collects the flow fixed at construction.
     */
    private suspend fun case2(): Any? {
        (receiver as Flow<Any?>).collect(CollectBlock(argument as DataHolder, 2))
        return Unit
    }

    private suspend fun case3(): Any? {
        val callback = argument as ResultCallback
        val result = ServiceManager.runAction(ActionBlock(receiver as Action, 1))
        // Success replies with an empty string; failure replies with the exception's message,
        // which can be null.
        result.onSuccess {
            callback.reply("")
        }
        result.exceptionOrNull()?.let { callback.reply(it.message) }
        return Unit
    }

    private suspend fun case4(): Any? {
        yb.a(argument as List<*>, receiver as j_2)
        return Unit
    }

    private suspend fun case5(): Any? {
        // This block's own result is returned, unlike every other case, which returns Unit.
        val block = receiver as suspend (Any?) -> Any?
        return block((argument as d_2).b)
    }

    private suspend fun case6(): Any? {
        d0_2.b(argument as d0_2, receiver as o0_2)
        return Unit
    }

    // Consumes queued messages until the remaining count drops to zero.
    private suspend fun case7(): Any? {
        val actor = argument as u_2
        // check throws IllegalStateException when the count is not positive on entry. With a count
        // of 3, three messages are received and handled, and the third decrement reaches zero.
        // ensureActive runs before each receive, so cancellation stops the loop between messages.
        check(actor.W.U.get() > 0)
        do {
            actor.T.ensureActive()
            actor.U(actor.V.receive())
        } while (actor.W.U.decrementAndGet() != 0)
        return Unit
    }

    private suspend fun case8(): Any? {
        val collector = receiver as FlowCollector<Boolean>
        val powerService = (argument as ScreenMonitor).context.getSystemService(PowerManager::class.java)
        // When getSystemService returns null, the emitted value is true.
        collector.emit(powerService?.isInteractive ?: true)
        return Unit
    }

    private suspend fun case9(): Any? {
        (argument as b_2).a(receiver as ProducerScope<Any?>)
        return Unit
    }

    private suspend fun case10(): Any? {
        (argument as c_2).W.collect(receiver as FlowCollector<Any?>)
        return Unit
    }

    private suspend fun case11(): Any? {
        (argument as FlowCollector<Any?>).emit(receiver)
        return Unit
    }
}
