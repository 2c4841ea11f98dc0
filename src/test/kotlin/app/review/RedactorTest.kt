/*
 * Checks that Redactor's text, URL, query and JSON sanitizers put "[left out]" in place of secret
 * values and keep everything else.
 */
package app.review

import com.altatix.client.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RedactorTest {
    @Test
    fun `free text and URLs lose tokens, secret values and user info, and keep the rest`() {
        // The Bearer token and the quoted password value, quotes included, are cut, while user=bob
        // stays. The x:y user info leaves the URL, the code value is cut and #top is kept.
        assertEquals(
            "auth Bearer [left out] \"password\": [left out] user=bob\nsee https://app.test/cb?code=[left out]#top",
            Redactor.sanitizeText("auth Bearer abc.def \"password\": \"p w\" user=bob\nsee https://x:y@app.test/cb?code=42#top"),
        )
        // In an absolute URL the user info goes, %20 stays encoded, the api_key value is cut, a
        // bare flag stays and the #x=y fragment is dropped. The relative "/p#section" keeps its
        // fragment.
        assertEquals(
            "https://h.test/a%20b?q=1&api_key=[left out]&flag",
            Redactor.sanitizeUrl("https://u:p@h.test/a%20b?q=1&api_key=k&flag#x=y"),
        )
        assertEquals("/p#section", Redactor.sanitizeUrl("/p#section"))
        // The query is trimmed before its session_id value is cut.
        assertEquals("session_id=[left out]&a=2", Redactor.sanitizeQuery(" session_id=1&a=2 "))
        // "monkey" holds "key" but is not sensitive, while "pass" is.
        assertEquals(listOf(true, false, true), listOf("X-Api-Key", "monkey", "pass").map(Redactor::isSensitiveKey))
    }

    @Test
    fun `a JSON tree loses the values of sensitive names and keys and the secrets of its URLs`() {
        // The header named X-Session loses its value through its name field, and sessionId through
        // its own key. URL strings lose their query secrets, and the number 1 and the name field
        // are left alone.
        val tree = Json.mapper.readTree(
            """{"headers":[{"name":"X-Session","value":"s"},{"name":"Accept","value":"/a?token=1"}],"sessionId":"x","links":["/b?key=2",1],"name":"n"}""",
        )
        assertEquals(
            Json.mapper.readTree(
                """{"headers":[{"name":"X-Session","value":"[left out]"},{"name":"Accept","value":"/a?token=[left out]"}],"sessionId":"[left out]","links":["/b?key=[left out]",1],"name":"n"}""",
            ),
            Redactor.sanitizeJson(tree),
        )
    }
}
