package app.review

import com.altatix.bugreview.test.evidence.ArmedRun

class StartRunLambda {
    /**
     * Always returns null for any key, so no run is armed.
     */
    suspend fun startRun(key: String): ArmedRun? = null
}
