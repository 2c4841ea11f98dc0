/*
 * Offers no run target hints, because listTargets always returns an empty list.
 */
package app.review

import com.altatix.bugreview.test.RunTargetHint

class ListTargetsLambda {
    suspend fun listTargets(): List<RunTargetHint> = emptyList()
}
