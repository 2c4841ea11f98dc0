package app.review

import com.altatix.client.response.RequirementSessionResponse

/** Orders AI sessions: those of the current branch first, then the newest first. */
class SessionOrder : Comparator<RequirementSessionResponse> {
    override fun compare(a: RequirementSessionResponse, b: RequirementSessionResponse): Int =
        compareValuesBy(a, b, { !it.current }, { -it.updatedAt })
}
