package app.review

import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentItemResponse

/**
 * Turns the agent's event stream into short entries for the reporter: what was
 * looked at, what was changed, what a command printed, what the agent said.
 */
class AgentEventRouter(
  private val reporter: HunkTracker,
  private val onSay: (String) -> Unit = {},
  private val keyFor: (sessionId: String) -> String? = { null },
  private val iosKeySupplier: () -> String? = { null },
) {
  // Item ids whose command line has already been reported.
  private val commandIds = HashSet<String?>()
  // Item ids already reported once; later events for the same item are ignored.
  private val handledIds = HashSet<String?>()

  // The requirement the most recent "Checking R<n>" message named, attached to
  // each browser and ios step reported after it.
  private var lastCheckedId: String? = null

  fun handleEvent(event: AgentEvent) {
    when (event.type) {
      "item" -> event.item?.let { handleItem(event.sessionId, it) }

      "error" -> reporter.add(
        "failed",
        event.error?.message ?: "The test agent stopped with an error."
      )

      "approval" -> event.approval?.let { approval ->
        val subject = approval.command ?: approval.path ?: approval.title
        // Any status other than pending or allowed, including null, is reported as denied.
        when (approval.status) {
          "pending" -> reporter.add(
            "waiting",
            subject,
            path = approval.path,
            approvalId = approval.id
          )

          "allowed" -> reporter.add("info", "Allowed: $subject")
          else -> reporter.add("info", "Denied: $subject")
        }
      }

      // Other event types are ignored.
      else -> Unit
    }
  }

  private fun handleItem(sessionId: String, item: AgentItemResponse) {
    // Anything but running/waiting counts as finished.
    val done = item.status != "running" && item.status != "waiting"
    when (item.kind) {
      "message" -> {
        // handledIds.add runs before the text check, so a finished message that trims to empty is
        // still consumed and is never reported later.
        if (done && handledIds.add(item.id)) {
          val text = item.text?.trim().orEmpty()
          if (text.isNotEmpty()) {
            // Only the last "Checking" line in a message counts. The pattern ignores case, so
            // "checking r5.2" is stored as "R5.2".
            RequirementCheckingPattern.findAll(text).lastOrNull()?.let {
              lastCheckedId = it.groupValues[1].uppercase()
            }
            // The agent's plain-language reply.
            reporter.add("say", text)
            onSay(text)
          }
        }
      }

      // Browser and ios steps are reported once they have finished.
      "tool" -> when {
        // Order matters: a browser or ios step is recognised before its category is looked at.
        BrowserStepClassifier.isBrowserItem(item) -> {
          if (done && handledIds.add(item.id)) {
            // The screenshot key is derived from the session and item ids.
            reporter.add(
              "browser", BrowserStepClassifier.browserLabel(item),
              path = keyFor("$sessionId-${item.id}"),
              approvalId = item.status,
              verifies = lastCheckedId
            )
          }
        }

        // Simulator steps.
        IosStepDescriber.isIosStep(item) -> {
          if (done && handledIds.add(item.id)) {
            reporter.add(
              "ios", IosStepDescriber.describe(item),
              path = iosKeySupplier(),
              approvalId = item.status, verifies = lastCheckedId
            )
          }
        }

        // Searching or listing a folder is reported as a read.
        item.category in listOf("search", "list") -> if (done && handledIds.add(item.id)) {
          reporter.add("read", item.title ?: item.detail ?: "Looked through the folder")
        }

        // A file edit - one entry per changed file.
        item.category == "edit" -> if (done && handledIds.add(item.id)) {
          // Without a changes list, the item's own path counts as one update. With neither,
          // nothing is reported, but the id is still marked handled.
          val changes = item.changes.map { it.path to it.kind }
            .ifEmpty { listOfNotNull(item.path?.let { it to "update" }) }
          changes.forEach { (path, kind) ->
            val verb = changeVerbs[kind] ?: "Changed"
            reporter.add("file", "$verb $path", path = path, approvalId = kind)
          }
        }

        item.category == "read" -> if (done && handledIds.add(item.id)) {
          item.path?.let { reporter.add("read", "Read $it", path = it, line = item.line) }
        }

        // A command is reported when its text is first known, and its output
        // once it has finished.
        item.category == "command" -> {
          // A running command with no text yet reports nothing and waits for a later event. A
          // finished one falls back to its title or "A command".
          val command = item.command
            ?.takeIf { it.isNotBlank() }
            ?: if (done) item.title ?: "A command" else null
          command?.let { cmd ->
            if (commandIds.add(item.id)) {
              reporter.add(
                if (TestCommandMatcher.matchesTestCommand(cmd)) "test" else "command",
                cmd,
                approvalId = item.id
              )
            }
          }
          if (done && handledIds.add(item.id)) {
            // Without an exit code, a failed status counts as 1 and any other finished status as
            // 0.
            val exit = item.exitCode ?: if (item.status == "failed") 1 else 0
            reporter.add(
              "output",
              (item.output ?: "").trimEnd(),
              line = item.durationMs?.toInt(),
              approvalId = exit.toString()
            )
          }
        }

        // Todo and plan steps are not reported.
        item.category == "todo" || item.category == "plan" -> Unit

        // Any other step gets a generic entry.
        else -> if (done && handledIds.add(item.id)) {
          reporter.add("info", item.title ?: item.tool ?: "A step")
        }
      }

      "error" -> if (handledIds.add(item.id)) {
        reporter.add("failed", item.text ?: item.title ?: "The test agent hit an error.")
      }
    }
  }

  private companion object {
    // "Checking R5 - ..." / "Checking Q3: ..." at the start of a line.
    val RequirementCheckingPattern =
      Regex("""(?im)^\s*Checking ([RQ]\d+(?:\.\d+)?)\b""")

    /** Lead-in word for each kind of file change. */
    val changeVerbs = mapOf(
      "add" to "Wrote", "update" to "Changed", "delete" to "Deleted"
    )
  }
}
