package app.review

import app.review.stubs.PullsAndSessions
import com.altatix.bugreview.requirement.SourceText
import com.altatix.client.response.RequirementSessionResponse
import java.nio.file.Path

/**
 * Implementers supply both lookups. listSessions defaults to none, so a source without sessions
 * need not override it.
 */
interface RequirementSource {
    companion object {
        /** A source that finds nothing. */
        val defaults: RequirementSource =
            object : RequirementSource {
                override suspend fun readSource(index: Int): SourceText? = null

                override suspend fun readSourceByPath(path: String): SourceText? = null
            }

        /** The app's source: pull requests and AI sessions, kept under the data folder [data]. */
        fun create(data: Path = Path.of(System.getProperty("user.home"), ".review")): RequirementSource =
            PullsAndSessions(data)
    }

    /** The source at [index], or null. */
    suspend fun readSource(index: Int): SourceText?

    /** The source for [path], or null. */
    suspend fun readSourceByPath(path: String): SourceText?

    /** The requirement sessions; none by default. */
    suspend fun listSessions(): List<RequirementSessionResponse> = emptyList()
}
