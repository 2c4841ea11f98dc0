/*
 * Decides whether a shell command runs a project's tests by checking it against a fixed list of
 * regular expressions for common build tools and test runners. A match anywhere in the string
 * counts, so commands after a `cd ... &&` or behind a path prefix are still recognized.
 */
package app.review

object TestCommandMatcher {
    /**
     * Tool names must follow the start, whitespace or, for some, a slash. For example, "./gradlew
     * :app:test" matches the first pattern via "/gradlew", and ":test" supplies the word "test".
     */
    private val testCommandPatterns = listOf(
        Regex("""(?:^|[\s/])(?:gradlew?|mvnw?)(?:\s|$).*\b(?:test|check|integrationTest|verify)\b"""),
        Regex("""(?:^|\s)(?:npm|pnpm|yarn|bun)\s+(?:run\s+)?(?:test|e2e)(?:[\s:]|$)"""),
        Regex("""(?:^|[\s/])(?:vitest|jest|mocha|playwright\s+test|cypress\s+run|pytest|py\.test|tox|nox|rspec|phpunit|pest)(?:\s|$)"""),
        Regex("""(?:^|\s)node\s+--test(?:\s|$)"""),
        Regex("""(?:^|\s)python3?\s+-m\s+(?:pytest|unittest)(?:\s|$)"""),
        Regex("""(?:^|\s)(?:go|cargo|swift|dotnet|deno|bun|mix|zig)\s+test(?:\s|$)"""),
        Regex("""(?:^|\s)xcodebuild\s.*\btest\b"""),
        Regex("""(?:^|\s)(?:bundle\s+exec\s+)?rake\s+(?:test|spec)(?:\s|$)"""),
    )

    /**
     * An empty command matches no pattern.
     */
    fun matchesTestCommand(command: String): Boolean = testCommandPatterns.any { it.containsMatchIn(command) }
}
