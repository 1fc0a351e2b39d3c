// Stand-in for the data store library's migration runner.
package r4

import androidx.datastore.core.DataMigration
import app.service.runMigrations
import k1.j_2

object yb {
  suspend fun a(migrations: List<*>, api: j_2) {
    val cleanUps = ArrayList<suspend () -> Unit>()
    api.updateData { runMigrations(migrations as List<DataMigration<Any?>>, cleanUps, it) }
    // Here a failing clean-up stops the rest; DataStore runs every clean-up and then rethrows the
    // first failure.
    cleanUps.forEach { it() }
  }
}
