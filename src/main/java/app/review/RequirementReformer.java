/*
 * Reformats a requirement, resuming the continuation with a RequirementReformatResponse built from
 * the request.
 */
package app.review;

import com.altatix.client.request.RequirementReformatRequest;
import com.altatix.client.response.RequirementReformatResponse;

public interface RequirementReformer {
    Object reformatRequirement(RequirementReformatRequest request, kotlin.coroutines.Continuation<? super RequirementReformatResponse> continuation);
}
