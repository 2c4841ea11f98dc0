/*
 * Reports a draft as finished once its state is anything other than "drafting".
 */
package app.review

import com.altatix.client.response.DraftProgressResponse

class IsFinishedLambda {
    suspend fun isFinished(response: DraftProgressResponse): Boolean = response.state != "drafting"
}
