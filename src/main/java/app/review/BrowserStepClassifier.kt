/*
 * Recognises browser tool steps among agent items and labels each one with a verb taken from the
 * tool name or title. The first non-blank string among the url, element, text or key fields of the
 * step's JSON input follows the verb.
 */
package app.review

import com.altatix.client.Json
import com.altatix.client.response.AgentItemResponse
import tools.jackson.databind.JsonNode

object BrowserStepClassifier {
  fun isBrowserItem(item: AgentItemResponse): Boolean =
    listOf(item.tool, item.title).any { it?.contains("wtfcode-browser") == true }

  fun browserLabel(item: AgentItemResponse): String {
    // "wtfcode-browser__browser_click" -> "browser_click" -> "Click"; a detail
    // (the url, the text typed, the element targeted) trails the verb.
    val name = item.tool?.takeIf { it.contains("wtfcode-browser") }?.substringAfterLast("__")
      ?: item.title?.substringAfterLast('\u00b7')?.trim().orEmpty()
    // Underscores become spaces and only the first letter is capitalised, so "browser_press_key"
    // gives "Press key".
    val verb = name.removePrefix("browser_")
      .split('_').filter { it.isNotEmpty() }.joinToString(" ")
      .let { words -> words.replaceFirstChar { it.uppercaseChar() } }
    // Missing or unparseable input yields null, leaving the verb alone.
    val input: JsonNode? = item.input?.let {
      runCatching { Json.mapper.readTree(it) }.getOrNull()
    }
    val detail = listOf("url", "element", "text", "key").firstNotNullOfOrNull { field ->
      input?.get(field)?.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }
    }
    // An empty verb falls back to "Browser", and a null detail is dropped rather than joined.
    return listOfNotNull(verb.ifEmpty { "Browser" }, detail).joinToString(" ")
  }
}
