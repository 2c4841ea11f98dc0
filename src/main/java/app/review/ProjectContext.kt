package app.review

import com.altatix.notification.Work
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the work items tools begin for the open project, and how each one finished. */
class ProjectContext {
    private val items = CopyOnWriteArrayList<WorkItem>()

    /** Starts [work] and returns its item, to be finished when the work is done. */
    fun begin(work: Work): WorkItem = WorkItem(work).also { items.add(it) }

    /** The work items begun so far, oldest first. */
    fun items(): List<WorkItem> = items.toList()

    /** A begun piece of [work]; [result] is what it came to, once finished. */
    class WorkItem(val work: Work) {
        @Volatile
        var result: String? = null
            private set

        val finished: Boolean get() = result != null

        /** Marks the work done with [text] saying what it came to. */
        fun finish(text: String) {
            result = text
        }
    }
}
