/*
 * Adapts TorverelViewModel.googleLogin into a function value that takes no arguments.
 */
package app.torverel.android

private class GoogleLoginReference(private val receiver: TorverelViewModel) : () -> Unit {
    override fun invoke() = receiver.googleLogin()
}
