/*
 * Renders the instruction text an agent follows to write one offline HTML animation for a code
 * change into the run's output directory. The only entry point, buildPrompt, takes the request's
 * base, head and optional pull-request number, derives a display reference and a git range, and
 * writes them into fixed step-by-step text. The object holds no state, so the same request and
 * directory always yield the same string.
 */
package app.review

import com.altatix.client.request.PrVideoRequest
import java.nio.file.Path

/**
 * Builds the scene prompt string.
 *
 * Instructs the model to write a single self-contained HTML scene file to
 * `outputDir/scene.html` using the Warm Editorial + Warm Navy code-diff visual
 * register.
 *
 * Runtime-injected values (pull-request ref, git base/head range, absolute output
 * path) are substituted into the prompt template.
 */
object ScenePromptBuilder {
    /**
     * @param request The PR video request holding base, head, and optional
     *   [PrVideoRequest.pullRequest] reference.
     * @param outputDir Path to the per-run output directory; the agent
     *   writes the scene HTML here.
     * @return The fully rendered prompt string.
     */
    fun buildPrompt(
        request: PrVideoRequest,
        outputDir: Path,
    ): String {
        // Made absolute so the agent gets one exact target wherever its working directory is; Step
        // 2 and Step 3 both name this same path.
        val scenePath = outputDir.resolve("scene.html").toAbsolutePath()
        // With pullRequest 42 this gives "#42"; with no pull request, base main and head feature,
        // it gives "main..feature".
        val prRef = request.pullRequest?.let { "#$it" } ?: "${request.base}..${request.head}"
        // Always the two-dot base..head form, whether or not a pull request is set, so the git
        // command in Step 1 is the same in both branches.
        val gitRange = "${request.base}..${request.head}"

        // trim drops the newline left by the final appendLine, so the prompt ends on the Step 3
        // sentence.
        return buildString {
            appendLine("Create a bespoke, editorial animated GIF visual explaining this code change. Work FAST (2–3 tool calls max, ~20–30 seconds total; do NOT spawn sub-agents, do NOT run `npx hyperframes`, do NOT pause for approval).")
            appendLine()
            appendLine("Step 1 — Read the change:")
            // Picks Step 1 wording: only the pull-request branch cites prRef alongside the range.
            if (request.pullRequest != null) {
                appendLine("Inspect PR `$prRef` (git range `$gitRange`) using `git diff --stat $gitRange` and read only the 1–3 highest-signal changed files/hunks.")
            } else {
                appendLine("Inspect git range `$gitRange` using `git diff --stat $gitRange` and read only the 1–3 highest-signal changed files/hunks.")
            }
            appendLine()
            appendLine("Step 2 — Write ONE self-contained HTML file directly to `$scenePath` (do NOT create or modify any file inside the git repository):")
            appendLine("- Canvas: exact `960px × 540px` (`overflow: hidden; margin: 0`), zero external URLs/CDNs/fonts (must render 100% offline in headless Chromium).")
            appendLine("- Visual design (Warm Editorial \"ease-the-eyes\" register):")
            appendLine("  - Ground `#FAF9F5` (warm cream paper), card/tile `#EFE9DE`, primary ink `#141413`, muted ink `#5C5952`, hairline borders `1px solid rgba(20,20,19,0.12)`, scarce terracotta coral `#CC785C` (with the `✱` spike kicker mark — at most ONE coral emphasis per beat).")
            appendLine("  - Code diff window ONLY uses Warm Navy `#181715` (`#252320` title bar, `rgba(250,249,245,0.14)` hairline, syntax coral `#CC785C`, teal `#5DB8A6`, amber `#E8A55A`, green `#5DB872` for `+`, red `#D46A6A` for `−`).")
            appendLine("  - Typography: humanist old-style Serif (`\"Iowan Old Style\", Georgia, serif`, weight 400, sentence case, `-0.024em` tracking) for giant headlines & hero numbers (`+N / −M`, file counts); system sans for body; monospace for uppercase kickers (`0.16em` tracking) & code.")
            appendLine("  - Zero neon glows, zero heavy drop shadows, zero bouncing/overshoot (`power3.out` smooth decel only), zero lazy breathing loops.")
            // The three act windows (0–2100, 2100–4300, 4300–6500) join end to end and cover the
            // full 6500 ms set in the contract below.
            appendLine("- Narrative (3 crisp acts across `window.__DURATION_MS = 6500` ms):")
            appendLine("  1. **0–2100ms (Impact Cover):** `✱` kicker, concise serif headline explaining WHAT this PR achieves (not a raw file list), count-up hero numbers (`files`, `+added`, `−removed`), and real impacted area bars filling smoothly.")
            appendLine("  2. **2100–4300ms (Key Code Change):** Warm Navy `#181715` code window showing the real 6–9 line diff hunk that matters most (removed lines dimming, added lines revealing cleanly with a single coral cue).")
            appendLine("  3. **4300–6500ms (Bespoke Mechanism Diagram):** A custom-invented SVG diagram on `#FAF9F5` paper that specifically visualizes THIS PR's runtime behavior or architectural flow (e.g., request path, state transition, before→after behavior, pipeline steps) with `stroke-dashoffset` self-drawing edges and ONE coral dot tracing the active path, settling cleanly into a held read.")
            // Frames are produced by calling __setTime at chosen timestamps, so each frame must
            // follow from ms alone; the banned timers and random or clock calls would make a frame
            // differ between captures.
            appendLine("- Deterministic animation contract (REQUIRED so the backend captures frames cleanly):")
            // 6500 lies inside the stated 5000–8000 bounds, and the narrative above uses the same
            // value.
            appendLine("  - Set `window.__DURATION_MS = 6500;` (between 5000 and 8000).")
            appendLine("  - Expose `window.__setTime = (ms) => { ... };` that synchronously updates ALL DOM/SVG styles for any timestamp `ms` in `[0, window.__DURATION_MS]`. Do NOT rely on CSS `@keyframes`, `transition`, `requestAnimationFrame`, `Math.random`, or `Date.now`.")
            // 1400 ms lands in the first act (0–2100), so a static load shows the Impact Cover
            // partly animated.
            appendLine("  - Call `window.__setTime(1400)` once at script load so static preview looks great.")
            appendLine()
            // The written file, not this reply, is the output; the summary only confirms it is
            // written.
            appendLine("Step 3 — Reply with a 1-sentence summary once `$scenePath` is written.")
        }.trim()
    }
}
