package app.review

/** Small wording helpers. */
internal object TextFormat {

    /** "1 file" / "2 files". */
    fun pluralize(count: Int, word: String): String = "$count $word" + if (count == 1) "" else "s"

    /** Joins like prose: "a", "a and b", "a, b and c". */
    fun joinWithAnd(items: List<String>): String =
        when (items.size) {
            // An empty list gives "" and one item comes back as is. There is no comma before
            // "and".
            0, 1 -> items.joinToString("")
            else -> items.dropLast(1).joinToString(", ") + " and " + items.last()
        }
}
