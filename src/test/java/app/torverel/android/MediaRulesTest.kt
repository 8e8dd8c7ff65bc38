/*
 * Checks three standalone pieces without the app UI. DevRelease.parse must accept only a release
 * manifest whose fields and download URL match the app's own dev build location. AiAttemptStore
 * keeps one idempotency key per four-part key until a job id confirms it. UploadJournal persists
 * each upload step next to the upload file. Every refused input is built by changing one field of
 * a known-good value, so a failure points to a single rule.
 */
package app.torverel.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun devReleaseParseAcceptsOnlyACanonicalReleaseOfThisApp() {
        val hash = "c".repeat(64)
        val apk = URI(devApkUrl)
        // Builds a URI from parts that each default to the matching part of devApkUrl, so a case
        // can change exactly one part.
        fun url(scheme: String = apk.scheme, user: String? = null, host: String = apk.host, port: Int = apk.port, path: String = apk.path, query: String? = null, fragment: String? = null) =
            URI(scheme, user, host, port, path, query, fragment).toString()
        val folder = apk.path.substringBeforeLast('/')
        // The accepted download path is the APK folder plus versions/<hash>/torverel-dev.apk, and
        // that hash must equal the sha256 field.
        val good = JSONObject(devReleaseJson(21, url(path = "$folder/versions/$hash/torverel-dev.apk"), hash = hash))
        val parsed = DevRelease.parse(good)
        // The parsed value keeps code 21 and the values devReleaseJson supplies, and json() must
        // parse back to an equal object.
        assertEquals(DevRelease(21, "0.1.20", hash, "b".repeat(64), 1000, good.getString("downloadUrl")), parsed)
        assertEquals(parsed, DevRelease.parse(parsed.json()))
        assertEquals(20L, DevRelease.parse(JSONObject(devReleaseJson(20))).code)
        // Each case breaks one rule: a version code that is text, fractional, zero or beyond Int
        // range; a size that is text, zero or too large; another application id; an empty or
        // 65-character version name; an uppercase hash; a 63-character or missing signer hash; or
        // a download URL whose scheme, host, port, user, query, fragment or path differs.
        val refused = listOf<(JSONObject) -> Unit>(
            { it.put("versionCode", "21") }, { it.put("versionCode", 21.5) }, { it.put("versionCode", 0) },
            { it.put("versionCode", Int.MAX_VALUE + 1L) }, { it.put("sizeBytes", "1000") }, { it.put("sizeBytes", 0) },
            { it.put("sizeBytes", 157_286_401L) }, { it.put("applicationId", "app.torverel") }, { it.put("versionName", "") },
            { it.put("versionName", "x".repeat(65)) }, { it.put("sha256", "C".repeat(64)).put("downloadUrl", url()) }, { it.put("signerSha256", "b".repeat(63)) },
            { it.remove("signerSha256") }, { it.put("downloadUrl", url(scheme = "ftp")) },
            { it.put("downloadUrl", url(host = "updates.evil.test")) },
            { it.put("downloadUrl", url(port = apk.port + 1)) },
            { it.put("downloadUrl", url(user = "u")) },
            { it.put("downloadUrl", url(query = "x=1")) },
            { it.put("downloadUrl", url(fragment = "x")) },
            { it.put("downloadUrl", url(path = "$folder/other.apk")) },
            { it.put("downloadUrl", url(path = "$folder/elsewhere/torverel-dev.apk")) },
            { it.put("downloadUrl", url(path = "$folder/versions/${"d".repeat(64)}/torverel-dev.apk")) },
        )
        // Each case mutates a fresh copy so no change carries into the next, and the index labels
        // a failing case.
        refused.forEachIndexed { index, change ->
            val json = JSONObject(good.toString()).also(change)
            assertThrows("case $index", Exception::class.java) { DevRelease.parse(json) }
        }
    }

    @Test
    fun aiAttemptReceiptsKeepTheKeyUntilConfirmedAndReplaceOnlyConfirmedOnes() {
        val store = AiAttemptStore(context)
        assertNull(store.read("me", "e1", "m1", "s1"))
        // Repeating begin without a new attempt returns the same pending receipt, and a new store
        // on the same context reads it back, so the receipt is persisted.
        val pending = store.begin("me", "e1", "m1", "s1", newAttempt = false)
        assertNull(pending.jobId)
        assertEquals(pending, store.begin("me", "e1", "m1", "s1", newAttempt = false))
        assertEquals(pending, AiAttemptStore(context).read("me", "e1", "m1", "s1"))
        // A new attempt is refused while the current key is unconfirmed, and confirm refuses an
        // uppercase job UUID.
        assertThrows(IllegalStateException::class.java) { store.begin("me", "e1", "m1", "s1", newAttempt = true) }
        assertThrows(IllegalStateException::class.java) { store.confirm(pending, UUID.randomUUID().toString().uppercase()) }
        val job = UUID.randomUUID().toString()
        store.confirm(pending, job)
        assertEquals(job, store.read("me", "e1", "m1", "s1")!!.jobId)
        assertEquals(job, store.begin("me", "e1", "m1", "s1", newAttempt = false).jobId)
        // Once confirmed, a new attempt replaces the receipt with a fresh key and no job, after
        // which the old pending receipt can no longer be confirmed.
        val next = store.begin("me", "e1", "m1", "s1", newAttempt = true)
        assertNotEquals(pending.idempotencyKey, next.idempotencyKey)
        assertNull(next.jobId)
        assertThrows(IllegalStateException::class.java) { store.confirm(pending, UUID.randomUUID().toString()) }
        // Reads with a different key part find nothing, and a blank or 129-character part throws
        // IllegalArgumentException.
        assertNull(store.read("me", "e1", "m1", "s2"))
        assertNull(store.read("other", "e1", "m1", "s1"))
        assertThrows(IllegalArgumentException::class.java) { store.read("me", "e1", " ", "s1") }
        assertThrows(IllegalArgumentException::class.java) { store.read("me", "e1", "m".repeat(129), "s1") }
        val prefs = context.getSharedPreferences("ai_attempt_receipts", Context.MODE_PRIVATE)
        // An entry written straight into the preferences with an uppercase key is refused on read
        // with IllegalStateException.
        prefs.edit().putString(next.storageKey, JSONObject().put("version", 1).put("idempotencyKey", next.idempotencyKey.uppercase()).toString()).commit()
        assertThrows(IllegalStateException::class.java) { store.read("me", "e1", "m1", "s1") }
    }

    @Test
    fun uploadJournalRefusesAnExistingJournalAndPersistsItsSteps() {
        val dir = File(context.filesDir, "uploads").apply { mkdirs() }
        val key = UUID.randomUUID().toString()
        val journal = UploadJournal(dir, key)
        // Before initialize, reading eventId throws and mediaId is null.
        assertThrows(Exception::class.java) { journal.eventId }
        assertNull(journal.mediaId)
        journal.file.writeBytes(byteArrayOf(1))
        journal.initialize("e1", "me", "s1", "foto.jpg", "image/jpeg")
        // A second journal with the same key refuses to initialize over the existing one.
        assertThrows(IllegalStateException::class.java) { UploadJournal(dir, key).initialize("e2", "me", "s1", "x.jpg", "image/png") }
        journal.saveReservation("m1")
        journal.markPutComplete()
        journal.saveError("falló")
        // A fresh instance reads back every saved step, so each call writes it through.
        val reread = UploadJournal(dir, key)
        assertEquals(listOf("e1", "me", "s1", "foto.jpg", "image/jpeg", "m1", "falló"),
            listOf(reread.eventId, reread.ownerId, reread.sessionId, reread.name, reread.mime, reread.mediaId, reread.lastError))
        assertTrue(reread.putComplete)
        // A journal for an unknown key reports putComplete false.
        assertFalse(UploadJournal(dir, UUID.randomUUID().toString()).putComplete)
        // Deleting removes both the upload file and the key.json journal.
        reread.delete()
        assertFalse(journal.file.exists())
        assertFalse(File(dir, "$key.json").exists())
    }
}
