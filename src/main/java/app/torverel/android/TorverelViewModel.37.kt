package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class TorverelViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Equality compares all four fields, including queuedAt and announce.
     */
    private data class PendingMedia(
        val eventId: String,
        val queuedAt: Long,
        val sessionId: String,
        val announce: Boolean,
    )

}
