/*
 * Helpers for showing and sharing events. The link builder passes its own URI through the same
 * parser that accepts incoming links, so only IDs matching the lowercase UUID path pattern are
 * ever shared.
 */
package app.torverel.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import java.time.Instant

internal val defaultEventModules = listOf(
    "rsvp",
    "ceremony",
    "reception",
    "details",
    "countdown",
    "map",
    "photo-wall",
    "menus",
    "guest-list",
    "ai-photos"
)

private val sharedEventPath =
    Regex("/event/([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})/?")

internal fun sharedEventId(uri: Uri): String? =
    uri.takeIf {
        // Both schemes need the exact events.example authority; anything else gives an empty path,
        // which never matches, so the result is null.
        it.scheme in listOf("https", "torverel-event") && it.encodedAuthority == "events.example"
    }?.encodedPath.orEmpty().let { sharedEventPath.matchEntire(it)?.groupValues?.get(1) }

internal fun shareEventLink(context: Context, event: TorverelEvent) {
    val uri = "https://events.example/event".toUri().buildUpon()
        .appendPath(event.id)
        .build()
    // An event ID that is not a lowercase UUID fails this parse, and nothing is shared.
    if (sharedEventId(uri) == null) return
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, uri.toString())
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_event)))
}

// A date that can't be parsed falls back to a placeholder label.
internal fun mediaDateLabel(context: Context, value: String, timezone: String): String =
    runCatching {
        java.time.format.DateTimeFormatter
            .ofPattern("d MMM yyyy · HH:mm", java.util.Locale.forLanguageTag("es-ES"))
            .format(Instant.parse(value).atZone(java.time.ZoneId.of(timezone)))
    }.getOrDefault(context.getString(R.string.event_fecha_no_disponible))

internal fun openWhatsApp(context: Context, phone: String, message: String) {
    val number = phone.filter { it.isDigit() }
    // Only digits are kept, so "+34 600 111 222" becomes 34600111222 (11 digits); a digit count
    // outside 7..15 opens nothing.
    if (number.length !in 7..15) return
    val uri = "https://wa.me/$number?text=${Uri.encode(message)}".toUri()
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

internal fun archiveDueSoon(media: TorverelMedia, now: Instant): Boolean = runCatching {
    // True when archiveAt falls at or before seven days from now; an unparsable timestamp counts
    // as not due.
    !Instant.parse(media.archiveAt).isAfter(now.plusSeconds(7 * 24 * 60 * 60))
}.getOrDefault(false)
