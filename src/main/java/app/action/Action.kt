package app.action

// The work a caller asks the service to do.
class Action(val run: suspend () -> Any?)
