/*
 * Checks a fixed set of commands against the matcher. Test runs of common tools match even after
 * cd and &&, while look-alikes such as npm run testing or a commit message of test do not.
 */
package app.review

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TestCommandMatcherTest {
    @Test
    fun `test runs of the usual tools match anywhere in a command, and other commands do not`() {
        val runs = listOf("npm run test:unit", "cd api && pytest -q", "go test ./...", "python3 -m unittest", "xcodebuild -scheme App test", "bundle exec rake spec")
        val others = listOf("mvn clean install", "npm run testing", "cat latest.log", "git commit -m test", "go build")
        assertEquals(runs.map { true } + others.map { false }, (runs + others).map(TestCommandMatcher::matchesTestCommand))
    }
}
