/*
 * Checks the JavaScript that PageRedactScript.buildRedactionScript returns, both as text and by
 * running its regex literals in Kotlin. With true the script adds an e-mail pass over text nodes.
 * With false there is no emailRe, but text is still tested against secretRe.
 */
package app.review

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class PageRedactScriptTest {
    @Test
    fun `the script blurs marked fields, hides secrets, and e-mails only when asked, from the text already redacted`() {
        val script = PageRedactScript.buildRedactionScript(true)
        for (part in listOf("'input[type=\"password\"]'", "filter = 'blur(8px)'", "node.nodeValue = node.nodeValue.replace(emailRe, 'REDACTED_EMAIL');")) {
            assertTrue(part in script, part)
        }
        val plain = PageRedactScript.buildRedactionScript(false)
        assertFalse("emailRe" in plain)
        assertTrue("secretRe.test(text)" in plain)
        // Its patterns, read the same way by Java, catch what they name.
        fun pattern(name: String) = Regex(script.substringAfter("const $name = /").substringBefore("/g;"))
        // The long token is replaced and "sk-short" is kept, so the secret pattern does not match
        // that short form.
        assertEquals("use •• or sk-short", pattern("secretRe").replace("use ghp_abcdefghijklmnopqrstuv or sk-short", "••"))
        assertEquals("mail REDACTED_EMAIL.", pattern("emailRe").replace("mail a.b@mail.example.com.", "REDACTED_EMAIL"))
    }
}
