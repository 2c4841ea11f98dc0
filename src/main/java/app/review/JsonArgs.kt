package app.review

import tools.jackson.databind.JsonNode

/** The string argument [name], or null when it is absent or JSON null. */
fun JsonNode.stringArg(name: String): String? =
    get(name)?.takeIf { it.isValueNode && !it.isNull }?.asString()

/** The whole-number argument [name], or null when it is absent or not a number. */
fun JsonNode.intArg(name: String): Int? =
    get(name)?.takeIf { it.isValueNode }?.asString("")?.trim()?.toDoubleOrNull()?.toInt()

/** A text field of an object, trimmed; null when absent or blank. */
fun JsonNode.text(name: String): String? = stringArg(name)?.trim()?.takeIf { it.isNotEmpty() }
