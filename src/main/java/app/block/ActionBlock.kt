/*
 * Wraps an Action as a plain suspend function that runs the action's work and returns whatever it
 * produces.
 */
package app.block

import app.action.Action

class ActionBlock(private val action: Action, caseId: Int) : suspend () -> Any? {
  override suspend fun invoke(): Any? = action.run()
}
