/*
 * Narrows a flow of run maps to the run stored under one key.
 */
package app.review

import com.altatix.bugreview.test.TestRun
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class KeyedRunFlow(
  private val flow: Flow<Map<String, TestRun?>>,
  private val key: String,
) : Flow<TestRun?> {
  override suspend fun collect(collector: FlowCollector<TestRun?>) {
    // Each incoming map yields exactly one emission; an absent key emits null.
    flow.collect(MapValueCollector(collector, key))
  }
}
