package com.altatix.bugreview.qa

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/**
 * Reads the ```qa-plan block of the test agent's text against the run's hunks and forecast names.
 */
object QaPlanReader {

    /**
     * What a plan block said: its cases, the hunks it leaves unexercised and those it never
     * mentions, and the cases it dropped. [noPlan] is true when the text held no usable plan.
     */
    data class Reading(
        val cases: List<Case> = emptyList(),
        val unexercised: List<Unexercised> = emptyList(),
        val unmentioned: List<String> = emptyList(),
        val dropped: List<String> = emptyList(),
        val noPlan: Boolean = false,
    )

    /** A planned case: the hunks it covers, the forecast names it reached or did not match, and the hunk ids rejected. */
    data class Case(
        val id: String,
        val kind: String,
        val title: String,
        val requirement: String? = null,
        val why: String = "",
        val hunks: List<String> = emptyList(),
        val reached: List<String> = emptyList(),
        val unmatched: List<String> = emptyList(),
        val rejected: List<String> = emptyList(),
    )

    /** A hunk the plan says no case exercises, and why. */
    data class Unexercised(
        val hunk: String,
        val why: String,
    )

    /**
     * Reads the last ```qa-plan block of [text]. A case keeps the listed hunks that are among
     * [hunks] and rejects the others; of the forecast items it covers, those among [names] are
     * reached and the rest unmatched. A case with no id, an id already taken, or nothing of this
     * change to cover (no hunk, no reached item, no requirement) is dropped. A text without a
     * block, or whose block is no JSON object, holds no plan.
     */
    fun read(text: String, hunks: List<String>, names: Set<String>): Reading {
        val plan = blocks(text, "qa-plan").lastOrNull()
            ?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
            ?.takeIf { it.isObject }
            ?: return Reading(noPlan = true)
        val known = hunks.toSet()
        val cases = ArrayList<Case>()
        val dropped = ArrayList<String>()
        for (node in plan.path("cases")) {
            val id = node.path("id").asString("").trim()
            val listed = node.strings("hunks")
            val covers = node.strings("covers")
            val case = Case(
                id = id,
                kind = node.path("kind").asString("").trim(),
                title = node.path("title").asString("").trim(),
                requirement = node.path("requirement").asString("").trim().ifEmpty { null },
                why = node.path("why").asString("").trim(),
                hunks = listed.filter { it in known },
                reached = covers.filter { it in names },
                unmatched = covers.filterNot { it in names },
                rejected = listed.filterNot { it in known },
            )
            val taken = cases.any { it.id.equals(id, ignoreCase = true) }
            if (id.isEmpty() || taken || (case.hunks.isEmpty() && case.reached.isEmpty() && case.requirement == null)) {
                dropped += id.ifEmpty { case.title }
            } else {
                cases += case
            }
        }
        // Only this change's hunks count as unexercised; the first reason given for a hunk wins.
        val unexercised = plan.path("unexercised").values()
            .map { Unexercised(it.path("hunk").asString("").trim(), it.path("why").asString("").trim()) }
            .filter { it.hunk in known }
            .distinctBy { it.hunk }
        val mentioned = cases.flatMap { it.hunks }.toSet() + unexercised.map { it.hunk }
        return Reading(cases, unexercised, hunks.filter { it !in mentioned }, dropped)
    }

    /** The contents of each complete ```[tag] block of [text], in order. */
    fun blocks(text: String, tag: String): List<String> =
        Regex("```" + Regex.escape(tag) + "[ \\t]*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL)
            .findAll(text).map { it.groupValues[1] }.toList()

    /** The non-blank strings of the array [key], trimmed; none when it is no array. */
    private fun JsonNode.strings(key: String): List<String> =
        path(key).takeIf { it.isArray }?.values()?.map { it.asString("").trim() }?.filter { it.isNotEmpty() }.orEmpty()
}
