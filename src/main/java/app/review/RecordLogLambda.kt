/*
 * Takes a session id and draft log lines, and the body does nothing with them.
 */
package app.review

import com.altatix.client.response.DraftLogLine

class RecordLogLambda {
    suspend fun recordLog(sessionId: String, lines: List<DraftLogLine>) {
    }
}
