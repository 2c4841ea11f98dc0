package app.review

import com.altatix.bugreview.test.TestRun
import kotlinx.coroutines.flow.FlowCollector

internal class RunEmitCollector(
  private val collector: FlowCollector<TestRun>,
  private val run: TestRun,
) : FlowCollector<Number> {
  /**
   * Value is unused, so repeated equal versions still emit again.
   */
  override suspend fun emit(value: Number) {
    // Each version update re-emits the same run.
    collector.emit(run)
  }
}
