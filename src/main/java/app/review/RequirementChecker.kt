package app.review

import com.altatix.client.response.RequirementIssue
import com.altatix.client.response.ReviewRequirement

object RequirementChecker {
    /**
     * The whole id must match: R1 to R999, in either case. R0 and R01 fail.
     */
    private val requirementIdPattern = Regex("R[1-9][0-9]{0,2}", RegexOption.IGNORE_CASE)
    private val digitPattern = Regex("""\d""")

    private val vagueOutcomeWords =
        Regex(
            """\b(works?|working|properly|correctly|as expected|as intended|""" +
                """appropriate(ly)?|seamless(ly)?|user[- ]friendly|intuitive(ly)?|""" +
                """robust(ly)?|nicer|cleaner|etc\.?|and so on|""" +
                """handles? (it|errors|edge cases)( gracefully)?|gracefully)\b""",
            RegexOption.IGNORE_CASE,
        )

    private val unmeasuredWords =
        Regex(
            """\b(fast(er)?|quick(er|ly)?|slow(er)?|efficient(ly)?|better|improved?|""" +
                """reduced?|increased?|more reliable|less|smaller|larger|responsive|""" +
                """scalable|performant)\b""",
            RegexOption.IGNORE_CASE,
        )

    // A check that is not yet a check: "test it", "make sure it works", "verify this".
    private val testPhrasePattern =
        Regex(
            """^(test|verify|check|confirm|make sure|ensure)\b.{0,20}\b(it|this|that|manually|works?)\.?$""",
            RegexOption.IGNORE_CASE,
        )

    fun findIssues(requirements: List<ReviewRequirement>): List<RequirementIssue> {
        val seen = mutableSetOf<String>()
        val out = mutableListOf<RequirementIssue>()
        requirements.forEachIndexed { index, r ->
            val id = r.id.ifBlank { "#${index + 1}" }
            fun issue(field: String, message: String) = out.add(RequirementIssue(id, field, message))
            // id: R and a number, each used once.
            if (!requirementIdPattern.matches(r.id)) {
                issue("id", "Name it R and a number, R${index + 1}.")
            } else {
                // Uppercasing makes r2 and R2 the same id. Only ids that match the pattern enter
                // the set, so a malformed id is never reported as a duplicate.
                val key = r.id.uppercase()
                if (!seen.add(key)) issue("id", "${r.id} is used twice: each requirement has its own number.")
            }
            // title: what it is about.
            if (r.title.isBlank()) issue("title", "Say in a few words what it is about.")
            if (r.kind !in ReviewRequirement.KINDS)
                issue("kind", "Its kind is changed, new or kept.")
            // when: the situation it happens in.
            if (r.`when`.isBlank())
                issue("when", "Say the situation: the input, the screen or the call it happens in.")
            // before: only behaviors that existed have one; new ones start with the change.
            if (r.kind != "new" && r.before.isBlank())
                issue(
                    "before",
                    "Say what happens there today, before the change; a behavior that did not exist is a new requirement.",
                )
            // after: what must happen after the change.
            if (r.after.isBlank())
                issue("after", "Say what must happen there after the change.")
            // Texts are compared after normalizing, so "Returns 404." and "returns 404" count as
            // the same outcome.
            if (r.kind == "changed" && r.before.isNotBlank() && sameOutcome(r.before, r.after))
                issue(
                    "after",
                    "Before and after say the same: a behavior that must not change is a kept requirement.",
                )
            // when and after: vague or unmeasured wording.
            checkWording(r.`when`)?.let { issue("when", it) }
            checkWording(r.after)?.let { issue("after", it) }
            // check: something anyone can read and redo.
            when {
                r.check.isBlank() ->
                    issue("check", "Say how to see it: a command, a test, or the steps in the app and what to look for.")
                // Reached only for a non-blank check. The phrase pattern is anchored at both ends,
                // so it matches only when the whole trimmed check is a bare phrase like "make sure
                // it works".
                countWords(r.check) < 4 ||
                    testPhrasePattern.containsMatchIn(r.check.trim()) ->
                    issue("check", "Say what to do and what to look for, so anyone can run it the same way.")
            }
        }
        return out
    }

    // Not an outcome yet: no result a person sees, or a quality with no measure.
    // A number in the text is taken as the measure.
    private fun checkWording(text: String): String? {
        if (text.isBlank()) return null
        // Vague words are checked first, so a text with both kinds reports only the vague one. At
        // most one message per field.
        vagueOutcomeWords.find(text)?.let { word ->
            return "“${word.value}” does not say what happens: name the result a person would see."
        }
        // Any digit counts as the measure, so "faster, under 200 ms" passes.
        if (!digitPattern.containsMatchIn(text)) {
            unmeasuredWords.find(text)?.let { word ->
                return "“${word.value}” needs a number to be checked: how much, how many, how long."
            }
        }
        return null
    }

    private fun sameOutcome(
        before: String,
        after: String,
    ): Boolean = normalizeText(before) == normalizeText(after)

    /**
     * Runs of anything but letters and digits become one space, so punctuation, case and spacing
     * do not make two outcomes differ.
     */
    private fun normalizeText(text: String): String =
        text
            .lowercase()
            .replace(Regex("""[^\p{L}\p{N}]+"""), " ")
            .trim()

    /**
     * Splitting a blank string yields one empty piece; filtering it gives 0 words.
     */
    private fun countWords(text: String): Int = text.trim().split(Regex("""\s+""")).count { it.isNotEmpty() }
}
