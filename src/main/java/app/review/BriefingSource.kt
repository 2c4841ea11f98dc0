package app.review

import com.altatix.client.response.SneakResponse

/** Where a range's briefing (its stories and chapters) comes from. */
interface BriefingSource {
    suspend fun fetchSneak(from: String, to: String): SneakResponse
}
