/*
 * Review operations with defaults, so an implementation only has to supply fetchCanvas.
 */
package app.review;

import com.altatix.client.response.ReviewCanvasResponse;
import com.altatix.codereview.analysis.delta.RunComparison;

import kotlin.Unit;
import kotlin.collections.MapsKt;

public interface ReviewService extends ReviewClient {
    Object fetchCanvas(String from, String to, kotlin.coroutines.Continuation<? super ReviewCanvasResponse> continuation);

    /**
     * Delegates to fetchCanvas, so overriding fetchCanvas changes both.
     */
    default Object loadCanvas(String from, String to, kotlin.coroutines.Continuation<? super ReviewCanvasResponse> continuation) {
        return fetchCanvas(from, to, continuation);
    }

    /**
     * By default this returns at once, without suspending, a Marks of three empty maps and ignores
     * all arguments.
     */
    default Object compareRuns(String from, String to, String end, kotlin.coroutines.Continuation<? super RunComparison.Marks> continuation) {
        return new RunComparison.Marks(MapsKt.emptyMap(), MapsKt.emptyMap(), MapsKt.emptyMap());
    }

    /**
     * By default this completes immediately with Unit.
     */
    default Object acknowledge(String from, String to, kotlin.coroutines.Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }
}
