/*
 * Compares a capture pair, delivering a VisualPairResponse through a Kotlin continuation.
 */
package app.review;

import com.altatix.client.request.CapturePairRequest;
import com.altatix.client.response.VisualPairResponse;

public interface VisualPairer {
    Object comparePair(CapturePairRequest request, kotlin.coroutines.Continuation<? super VisualPairResponse> continuation);
}
