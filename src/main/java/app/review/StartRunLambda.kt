package app.review

import com.altatix.bugreview.test.evidence.ArmedRun

class StartRunLambda {
    /**
     * Always returns null for any string, so no run is armed.
     */
    suspend fun startRun(s: String): ArmedRun? = null
}
