package app.review

/**
 * How a review records which range it read: a stamp of the form
 * `<base>@<start>-<end>`.
 */
object RangeCodec {
    fun encode(base: String, start: Int, end: Int): String = "$base@$start-$end"

    /**
     * The base of a stamped range, or null when it is not one.
     * The base can itself contain `@`, so we cut at the last one.
     */
    fun baseOf(text: String): String? {
        // With no '@', cut is -1, so the whole text is checked as the ends. cut > 0 then rejects
        // it, as it does an empty base.
        val cut = text.lastIndexOf('@')
        val ends = text.substring(cut + 1).split('-')
        // For "a@b@3-7" the base is "a@b". "a@3-x" and "a@3-4-5" are not stamps.
        val ours = cut > 0 && ends.size == 2 && ends.all { it.isNotEmpty() && it.all(Char::isDigit) }
        return if (ours) text.substring(0, cut) else null
    }
}
