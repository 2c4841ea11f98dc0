/*
 * Builds a self-invoking browser script that hides sensitive page content and returns how many
 * elements or text nodes it changed. It blurs password fields, card-autocomplete fields and
 * data-sensitive or data-private elements. It replaces token-shaped strings in text nodes with
 * dots, and replaces email addresses too only when redactEmails is true.
 */
package app.review

object PageRedactScript {
    /**
     * The email block is spliced in as text when the script is built, so with false the script
     * contains no email handling at all.
     */
    fun buildRedactionScript(redactEmails: Boolean): String = """
      (() => {
        let count = 0;
        const selectors = [
          'input[type="password"]',
          '[data-sensitive]',
          '[data-private]',
          '[autocomplete*="cc-"]'
        ];
        for (const el of document.querySelectorAll(selectors.join(','))) {
          el.style.filter = 'blur(8px)';
          count++;
        }
        const secretRe = /\b(ghp_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,}|sk-[A-Za-z0-9]{20,}|AKIA[0-9A-Z]{16}|Bearer\s+[A-Za-z0-9._-]{16,}|eyJ[A-Za-z0-9_-]{10,}\.[A-Za-z0-9_-]{10,}\.[A-Za-z0-9_-]{10,})\b/g;
        const walker = document.createTreeWalker(document.body || document.documentElement, NodeFilter.SHOW_TEXT);
        let node;
        while ((node = walker.nextNode())) {
          const text = node.nodeValue || '';
          if (secretRe.test(text)) {
            node.nodeValue = text.replace(secretRe, '••••••••');
            count++;
          }
          ${if (redactEmails) """const emailRe = /\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}\b/g;
if (emailRe.test(text)) {
  node.nodeValue = node.nodeValue.replace(emailRe, 'REDACTED_EMAIL');
  count++;
}""" else ""}
        }
        return count;
      })()
    """.trimIndent()
}
