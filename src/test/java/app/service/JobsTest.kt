/*
 * Exercises the service jobs under Robolectric. It covers app startup and the tile, the once-only
 * service start, binding and calling a remote binder, and running actions. It also covers moving
 * values between flows, store migration and update, draining an actor, reloading stored state, the
 * one-shot VPN callback, Flutter event watching and the shared lock. Each test drives SuspendBlock
 * with a case number, a payload and a receiver, then checks what that case leaves behind.
 * ServiceState and GlobalState are shared by the whole process, so each test first resets the run
 * states it relies on.
 */
package app.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.service.quicksettings.Tile
import androidx.datastore.core.DataMigration
import app.action.Action
import app.callback.ResultCallback
import app.core.AppState
import app.data.DataHolder
import app.monitor.ScreenMonitor
import bridge.*
import com.follow.clash.*
import com.follow.clash.service.models.VpnOptions
import core.*
import g7.u_2
import io.flutter.plugin.common.MethodChannel
import java.io.File
import k1.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import p8.*
import plugins.*
import remote.RemoteService

@RunWith(RobolectricTestRunner::class)
class JobsTest {
  /**
   * Robolectric builds the Application named in the manifest, and the first test expects it to be
   * App.
   */
  private val app = RuntimeEnvironment.getApplication()

  @Test fun startsAndKeepsTileInStep() {
    assertTrue(app is App)
    assertSame(app, AppState.application)
    assertSame(app, GlobalContext.context)
    // GlobalState is a process-wide object, so its state is reset before the tile starts
    // listening.
    GlobalState.runState.value = RunState.STOP
    val tile = Robolectric.buildService(TileService::class.java).create().get()
    tile.onStartListening()
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    // The assertion straight after this relies on the Unconfined collector updating the tile
    // inside this assignment.
    GlobalState.runState.value = RunState.START
    assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    tile.onStopListening()
  }

  @Test fun startsServiceOnceAndVpnWithItsDelay() = runBlocking {
    ServiceState.runState.value = RunState.STOP
    GlobalState.runState.value = RunState.STOP
    // Starting from -1 lets the assertions tell that case 0 really set a delay.
    GlobalState.delayMillis = -1
    val options = VpnManager.options
    // The first call moves both the service and the VPN to START, and the VPN keeps the same
    // options object.
    SuspendBlock(0, null, null)(null)
    val runTime = ServiceState.runTime
    assertEquals(RunState.START, ServiceState.runState.value)
    assertEquals(RunState.START, GlobalState.runState.value)
    assertSame(options, VpnManager.options)
    assertTrue(runTime > 0 && GlobalState.delayMillis >= 0)
    // A second call while START must not restart anything, so runTime stays the same.
    SuspendBlock(0, null, null)(null)
    assertEquals(runTime, ServiceState.runTime)
    val other = VpnOptions()
    // updateDelay also installs the given options on VpnManager.
    GlobalState.updateDelay(other)
    assertSame(other, VpnManager.options)
  }

  @Test fun bindsAndCallsRemoteService() = runBlocking {
    val name = ComponentName(app, "remote")
    val plugin = RemotePlugin(Intent().setComponent(name))
    // Makes bindService call onServiceConnected at once, using the RemoteService binder registered
    // on the next line.
    shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(plugin.intent, name, RemoteService())
    // Case 1 keeps the binding alive and fills plugin.serviceState until the job is cancelled.
    val job = launch { SuspendBlock(1, null, plugin)(null) }
    val replies = mutableListOf<Any?>()
    var called = false
    val data = arrayListOf<Any?>("x")
    replies += plugin.launchService("name", "svc", data, { replies += it }) { called = true }
    replies += plugin.dispatchEvent("ev", data) { replies += it }
    val launch = listOf("name", "svc", data)
    // RemoteService echoes each request list, so each call adds it once through onResponse and
    // once as its return value: [name, svc, data] twice, then [ev, data] twice.
    assertEquals(listOf(launch, launch, listOf("ev", data), listOf("ev", data)), replies)
    assertTrue(called)
    job.cancel()
    // A (null, reason) state makes both calls throw, with the reason as the message.
    val down = RemotePlugin(Intent()).apply { serviceState.value = null to "down" }
    assertEquals("down", runCatching { down.launchService("a", "b", data, {}) {} }.exceptionOrNull()?.message)
    assertEquals("down", runCatching { down.dispatchEvent("a", data) {} }.exceptionOrNull()?.message)
  }

  @Test fun runsActionAndReplies() = runBlocking {
    val replies = mutableListOf<String?>()
    val callback = ResultCallback { replies += it }
    SuspendBlock(3, Action { 1 }, callback)(null)
    SuspendBlock(3, Action { error("failed") }, callback)(null)
    // A successful action replies with an empty string, and a failed one replies with its
    // exception's message.
    assertEquals(listOf("", "failed"), replies)
  }

  @Test fun movesValuesBetweenFlows() = runBlocking {
    val out = mutableListOf<Any?>()
    val collector = FlowCollector<Any?> { out += it }
    // The screen is turned off, so case 8 emits false.
    shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
    SuspendBlock(8, null, ScreenMonitor(app))(collector)
    SuspendBlock(10, null, c_2(flowOf(1, 2)))(collector)
    SuspendBlock(11, null, collector)(3)
    // Case 10 emits the c_2's flow, case 11 emits one value, and case 9 sends the b_2's flow into
    // a producer, giving false, 1, 2, 3, 4 in that order.
    out.addAll(channelFlow<Any?> { SuspendBlock(9, null, b_2(flowOf(4)))(this) }.toList())
    assertEquals(listOf(false, 1, 2, 3, 4), out)
    val holder = DataHolder()
    // Case 2 collects the flow into the holder, which keeps the last element, 6.
    SuspendBlock(2, flowOf(5, 6), holder)(null)
    assertEquals(6, holder.value)
  }

  @Test fun migratesUpdatesAndReadsStore() = runBlocking {
    val file = File.createTempFile("store", null).apply { writeText("a") }
    val store = d0_2(file)
    val cleaned = mutableListOf<Any?>()
    fun step(from: String) = object : DataMigration<Any?> {
      override suspend fun shouldMigrate(currentData: Any?) = currentData == from
      override suspend fun migrate(currentData: Any?) = "$currentData+"
      override suspend fun cleanUp() { cleaned += from }
    }
    // The migrations run in order on "a": step a gives "a+", step b is skipped, and step a+ gives
    // "a++"; only the steps that ran are cleaned up, in that order.
    SuspendBlock(4, null, listOf(step("a"), step("b"), step("a+")))(store)
    assertEquals(listOf("a", "a+"), cleaned)
    val upper: suspend (Any?) -> Any? = { (it as String).uppercase() }
    // The transform wraps the current text "a++" in d_2, and case 5 applies upper to it, giving
    // "A++" as the stored text.
    SuspendBlock(6, null, store)(o0_2 { SuspendBlock(5, upper, d_2(it))(null) })
    assertEquals("A++", (store.readState().first as d_2).b)
    file.delete()
    // With the file deleted, reading gives an error state, and its version is expected to be 2
    // after the two store writes above.
    assertEquals(2, (store.readState().first as p0_2).version)
  }

  @Test fun drainsActorQueue() = runBlocking {
    val got = mutableListOf<Any?>()
    val actor = u_2(this) { got += it }
    // Draining with nothing pending throws IllegalStateException.
    assertTrue(runCatching { SuspendBlock(7, null, actor)(null) }.exceptionOrNull() is IllegalStateException)
    actor.V.send(1)
    actor.V.send(2)
    // Marks two messages as pending so that case 7 drains both of them.
    actor.W.U.set(2)
    SuspendBlock(7, null, actor)(null)
    assertEquals(listOf(1, 2), got)
  }

  @Test fun reloadsStoredStateOnlyWhileStopped() = runBlocking {
    val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    GlobalState.runState.value = RunState.STOP
    // While STOP, both valid and malformed JSON replace the shared state, and the VPN takes the
    // new options.
    for (json in listOf("""{"vpnOptions":{}}""", "{")) {
      prefs.edit().putString("flutter.sharedState", json).commit()
      val old = GlobalState.sharedState
      GlobalState.refreshState()
      assertNotSame(old, GlobalState.sharedState)
      assertSame(GlobalState.sharedState.vpnOptions, VpnManager.options)
    }
    // While START, the stored state is not reloaded.
    GlobalState.runState.value = RunState.START
    val kept = GlobalState.sharedState
    GlobalState.refreshState()
    assertSame(kept, GlobalState.sharedState)
  }

  @Test fun firesVpnCallbackOnce() = runBlocking {
    var runs = 0
    val plugin = VpnPlugin().apply { pendingCallback = { runs++ } }
    plugin.updateHolder()
    // The second call must not run the callback again.
    plugin.updateHolder()
    assertEquals(1, runs)
  }

  @Test fun watchesServiceForFlutter() = runBlocking {
    val events = mutableListOf<Any?>()
    // This channel records each invokeMethod call as "method arguments".
    val plugin = ServicePlugin(MethodChannel { method, name -> events += "$method $name" })
    ServiceState.runState.value = RunState.STOP
    GlobalState.delayMillis = 0
    // Unconfined runs the watcher here until it first suspends, which starts the service, so START
    // is sent before the next line runs.
    val job = launch(Dispatchers.Unconfined) { ServiceObserver(plugin).watchService() }
    // PENDING produces no event, while the STOP that follows does.
    ServiceState.runState.value = RunState.PENDING
    ServiceState.runState.value = RunState.STOP
    job.cancel()
    assertEquals(listOf("event START", "event STOP"), events)
  }

  @Test fun runsBatchUnderSharedLock() = runBlocking {
    val items = arrayListOf<Any?>(1)
    var seen: Any? = null
    // Taking the lock first shows that runLocked waits for it.
    SharedLock.mutex.lock()
    val job = launch { runLocked(items) { seen = it.items } }
    // Lets the job run until it suspends on the locked mutex.
    yield()
    assertNull(seen)
    SharedLock.mutex.unlock()
    job.join()
    assertSame(items, seen)
  }
}
