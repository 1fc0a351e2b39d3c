/*
 * A one-method interface that passes a result message, or null, back to whoever asked for the
 * work.
 */
package app.callback

fun interface ResultCallback {
  fun reply(message: String?)
}
