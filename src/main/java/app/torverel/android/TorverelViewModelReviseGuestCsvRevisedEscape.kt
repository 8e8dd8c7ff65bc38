/*
 * Exposes the guest CSV escape as a function value delegating to TorverelViewModel.
 */
package app.torverel.android

private object TorverelViewModelReviseGuestCsvRevisedEscape : (String) -> String {
    override fun invoke(value: String): String = TorverelViewModel.reviseGuestCsvEscape(value)
}
