/*
 * Carries the update panel's message, optional progress, action label and busy flag.
 */
package app.torverel.android

import android.content.Context

data class UpdateStatus(
    val message: String, val progress: Int? = null, val action: String, val busy: Boolean = false
) {
    /**
     * This constructor fills the default message and action from string resources.
     */
    constructor(
        context: Context,
        message: String = context.getString(R.string.update_version, "0.1.19"),
        progress: Int? = null, action: String = context.getString(R.string.update_check),
        busy: Boolean = false,
    ) : this(message, progress, action, busy)
}
