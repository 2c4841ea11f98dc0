/*
 * Adapts the service into a plain function; each invocation calls bumpVersion.
 */
package app.review

internal class CallTargetReference(
  private val receiver: ReviewTestService,
) : () -> Unit {
  override fun invoke() {
    receiver.bumpVersion()
  }
}
