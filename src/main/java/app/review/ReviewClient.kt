package app.review

import com.altatix.client.response.ReviewDraftResponse

/** Where a range's drafted review is read from. */
interface ReviewClient {
    suspend fun fetchReviewDraft(from: String, to: String): ReviewDraftResponse
}
