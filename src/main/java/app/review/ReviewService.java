package app.review;

import com.altatix.client.response.ReviewCanvasResponse;
import com.altatix.codereview.analysis.delta.RunComparison;

import kotlin.Unit;
import kotlin.collections.MapsKt;

public interface ReviewService extends ReviewClient {
    Object fetchCanvas(String collectionId, String nodeId, kotlin.coroutines.Continuation<? super ReviewCanvasResponse> continuation);

    /**
     * Alias for fetchCanvas; arguments and continuation pass straight through.
     */
    default Object loadCanvas(String collectionId, String nodeId, kotlin.coroutines.Continuation<? super ReviewCanvasResponse> continuation) {
        return fetchCanvas(collectionId, nodeId, continuation);
    }

    /**
     * Default ignores every argument and returns empty marks without suspending.
     */
    default Object compareRuns(String baseRunId, String headRunId, String options, kotlin.coroutines.Continuation<? super RunComparison.Marks> continuation) {
        return new RunComparison.Marks(MapsKt.emptyMap(), MapsKt.emptyMap(), MapsKt.emptyMap());
    }

    /**
     * Default is a no-op that completes immediately with Unit.
     */
    default Object acknowledge(String remoteJobId, String runId, kotlin.coroutines.Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }
}
