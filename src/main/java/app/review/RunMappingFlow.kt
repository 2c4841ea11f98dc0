/*
 * Turns a stream of version numbers into repeated emissions of one fixed run, one per version.
 */
package app.review

import com.altatix.bugreview.test.TestRun
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RunMappingFlow(
  private val flow: Flow<Number>,
  private val run: TestRun,
) : Flow<TestRun> {
  override suspend fun collect(collector: FlowCollector<TestRun>) {
    // The version values themselves are ignored.
    flow.collect(RunEmitCollector(collector, run))
  }
}
