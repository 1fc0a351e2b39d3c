/*
 * Starts the VPN with the given options and marks the state started. It also wraps a result, or
 * one built from a thrown error, in a pair flagged true.
 */
package app.service

import com.follow.clash.service.models.VpnOptions

suspend fun GlobalState.updateDelay(vpnOptions: VpnOptions) {
  delayMillis = VpnManager.start(vpnOptions, delayMillis)
  runState.value = RunState.START
}

suspend fun k1.d0_2.readState(): Pair<k1.w0_2, Boolean> {
  var response: k1.w0_2
  try {
    response = k1.d0_2.e(this, true)
  } catch (e: Throwable) {
    response = k1.p0_2(e, f().a())
  }
  return Pair(response, true)
}
