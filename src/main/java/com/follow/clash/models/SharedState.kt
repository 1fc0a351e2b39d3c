/*
 * Carries the settings kept in the app's stored state; a fresh VpnOptions is created when none is
 * given.
 */
package com.follow.clash.models

import com.follow.clash.service.models.VpnOptions

class SharedState(val vpnOptions: VpnOptions = VpnOptions())
