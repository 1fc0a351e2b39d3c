/*
 * Holds the Context used for the screen-state check; the test expects false when the screen is
 * off.
 */
package app.monitor

import android.content.Context

class ScreenMonitor(val context: Context)
