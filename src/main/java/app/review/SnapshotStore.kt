package app.review

import com.altatix.codereview.store.RunSnapshot

/** Where kept review runs are stored; both calls block. */
interface SnapshotStore {
    fun save(snapshot: RunSnapshot)

    /** The run kept for [range] of [workspace] at [headSha], or null. */
    fun find(workspace: String, range: String, headSha: String): RunSnapshot?
}
