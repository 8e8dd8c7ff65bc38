/*
 * Pairs a tab key with integer label and icon values.
 */
package app.torverel.android

internal data class EventTab(val key: String, val label: Int, val icon: Int)
