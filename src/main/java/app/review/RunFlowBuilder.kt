package app.review

import com.altatix.bugreview.test.TestRun
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Re-emits the run on every version update, or a single null when there is no run to follow.
internal val runUpdatesTransform: suspend FlowCollector<TestRun?>.(TestRun?) -> Unit = { run ->
  val versions = run?.versions
  emitAll(if (run != null && versions != null) RunMappingFlow(versions, run) else flowOf(null))
}
