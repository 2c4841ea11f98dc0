// Stand-in for the review engines that are not rebuilt here (the briefing, the static analyzers
// and the review's drafts): reads what each would produce for a range from JSON files under
// engines/{briefing,analysis,drafts}/<key>.json in the data folder, key = PrVideoAgents.buildKey.
// A missing file is what the engine says when it has nothing.
package app.review.stubs

import app.review.AnalysisException
import app.review.BriefingSource
import app.review.PrVideoAgents
import app.review.ReviewClient
import app.review.StaticAnalyzer
import com.altatix.client.Json
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.SneakResponse
import com.altatix.client.response.StaticAnalysisResponse
import java.nio.file.Files
import java.nio.file.Path

class EngineFiles(private val data: Path) : BriefingSource, StaticAnalyzer, ReviewClient {
    private fun <T> read(engine: String, base: String, head: String, type: Class<T>): T? {
        val file = data.resolve("engines/$engine/${PrVideoAgents.buildKey(base, head)}.json")
        return if (Files.isRegularFile(file)) Json.mapper.readValue(Files.readString(file), type) else null
    }

    override suspend fun fetchSneak(from: String, to: String): SneakResponse =
        read("briefing", from, to, SneakResponse::class.java) ?: SneakResponse(from, to)

    override suspend fun analyze(from: String, to: String): StaticAnalysisResponse =
        read("analysis", from, to, StaticAnalysisResponse::class.java)
            ?: throw AnalysisException("No static analysis has run on $from..$to.")

    override suspend fun fetchReviewDraft(from: String, to: String): ReviewDraftResponse =
        read("drafts", from, to, ReviewDraftResponse::class.java) ?: ReviewDraftResponse()
}
