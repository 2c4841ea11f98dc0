package app.review

import com.altatix.client.response.StaticAnalysisResponse

/** Runs the analyzers on a range. */
interface StaticAnalyzer {
    /** Throws [AnalysisException] when the analysis cannot give findings; its message says why. */
    @Throws(AnalysisException::class)
    suspend fun analyze(from: String, to: String): StaticAnalysisResponse
}
