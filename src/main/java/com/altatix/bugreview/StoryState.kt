package com.altatix.bugreview

import com.altatix.client.response.SneakStory

/**
 * How much a story asks of the reviewer; the canvas shows stories by [rank], the lowest first.
 */
internal enum class StoryState(val id: String, val rank: Int) {
    /** A chapter carries a risk tag. */
    RISKY("risky", 0),

    /** A chapter's behavior changed and no test did. */
    UNTESTED("untested", 1),

    /** Nothing in it asks for care. */
    CLEAR("clear", 2),
    ;

    companion object {
        /** A risk outranks missing tests. */
        fun from(story: SneakStory): StoryState = when {
            story.chapters.any { chapter -> chapter.tags.any { it.risk } } -> RISKY
            story.chapters.any { it.untested } -> UNTESTED
            else -> CLEAR
        }
    }
}
