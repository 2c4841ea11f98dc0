/*
 * Turns each received map into one downstream emission of the run stored under the key.
 */
package app.review

import com.altatix.bugreview.test.TestRun
import kotlinx.coroutines.flow.FlowCollector

internal class MapValueCollector(
  private val collector: FlowCollector<TestRun?>,
  private val key: String,
) : FlowCollector<Map<String, TestRun?>> {
  override suspend fun emit(value: Map<String, TestRun?>) {
    // Absent keys emit null, the same as a key mapped to null.
    collector.emit(value[key])
  }
}
