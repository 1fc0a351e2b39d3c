/*
 * A mutable box that keeps the last value written into it; the test leaves the final element of a
 * flow here.
 */
package app.data

class DataHolder {
  var value: Any? = null
}
