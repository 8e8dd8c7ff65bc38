/*
 * Tests the media features of the view model against media records seeded straight into the api's
 * maps. seedMedia writes one record owned by the signed-in user, visible on the wall only when
 * ready, with four bytes of content unless file is false, and returns the new id. The tests cover
 * paging in pages of 30, filters and search, summary counts, moderation and bulk actions, viewing,
 * sharing and downloading, duplicate and retention lists, the wall token and the paged account
 * export. Results are read both from state and from the stored records.
 */
package app.torverel.android

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Puts a media item (with its bytes, unless [file] is false) of the signed-in user into the stand-in; returns its id. */
internal fun AppTest.seedMedia(eventId: String, name: String, type: String = "image", status: String = "ready", sha: String = UUID.randomUUID().toString(), file: Boolean = true): String {
    val id = UUID.randomUUID().toString()
    // Only video gets video/mp4; every other type is stored as image/jpeg.
    val mime = if (type == "video") "video/mp4" else "image/jpeg"
    synchronized(stubs.api) {
        stubs.api.media[id] = JSONObject(mapOf("id" to id, "eventId" to eventId, "type" to type, "status" to status, "wallVisible" to (status == "ready"),
            "ownerId" to state.meId, "mimeType" to mime, "fileName" to name, "sizeBytes" to 4, "sha256" to sha, "sourceMediaId" to "", "errorCode" to "",
            "createdAt" to Instant.now().toString()))
        // Without content the item cannot be viewed yet, which the viewer test relies on.
        if (file) stubs.api.files[id] = mime to byteArrayOf(1, 2, 3, 4)
    }
    return id
}

class MediaTest : AppTest() {
    /**
     * Copies the stored record while holding the api's lock.
     */
    private fun stored(id: String) = synchronized(stubs.api) { JSONObject(stubs.api.media.getValue(id).toString()) }
    private fun mediaSettled() = until { state.mediaLoaded && state.sectionLoading.isEmpty() && !state.busy }

    @Test
    fun listsPagesFiltersSearchesSummarisesAndRefreshesMedia() {
        signIn()
        val event = createAndOpenEvent()
        (1..30).forEach { seedMedia(event.id, "foto$it.jpg") }
        val video = seedMedia(event.id, "fiesta.mp4", "video")
        model.navigateEventSection("media")
        mediaSettled()
        assertEquals(30, state.media.size)
        assertEquals(video, state.media.first().id)
        // The second page brings the one remaining item and leaves no cursor.
        model.moreMedia()
        until { state.media.size == 31 && state.sectionLoading.isEmpty() }
        assertNull(state.mediaCursor)
        // The summary counts the processing item only under processing: total stays 31, with 30
        // images and 1 video, and the own count is 31.
        seedMedia(event.id, "subiendo.jpg", status = "processing", file = false)
        model.refreshMediaSummary()
        until { state.mediaSummary?.counts?.get("processing") == 1L && state.sectionLoading.isEmpty() }
        val summary = state.mediaSummary!!
        assertEquals(listOf(31L, 30L, 1L), listOf("total", "image", "video").map { summary.counts[it] })
        assertTrue(summary.complete)
        assertEquals(31L, summary.ownCount)
        model.filterMedia("video", "")
        mediaSettled()
        assertEquals(listOf(video), state.media.map { it.id })
        // Surrounding spaces in the search text are trimmed, so only foto7.jpg matches.
        model.filterMedia("all", " foto7 ")
        mediaSettled()
        assertEquals(listOf("foto7.jpg"), state.media.map { it.fileName })
        model.filterMedia("all", "")
        mediaSettled()
        val fresh = seedMedia(event.id, "nueva.jpg")
        // refreshVisibleMedia suspends, so it is launched in the model's scope, and the newly
        // seeded item must come to the top.
        model.viewModelScope.launch { model.refreshVisibleMedia(event.id) }
        until { state.media.firstOrNull()?.id == fresh && !state.mediaLoading }
    }

    @Test
    fun loadsPagesAndEnsuresCatalogImages() {
        signIn()
        val event = createAndOpenEvent()
        // Thirty-one images and one video; the catalog pages only images, 30 and then 1.
        val ids = (1..31).map { seedMedia(event.id, "foto$it.jpg") }
        seedMedia(event.id, "video.mp4", "video")
        model.loadImageCatalog()
        until { state.imageCatalogLoaded && !state.imageCatalogLoading }
        assertEquals(30, state.imageCatalog.size)
        model.moreImageCatalog()
        until { state.imageCatalog.size == 31 && !state.imageCatalogLoading }
        assertNull(state.imageCatalogCursor)
        assertTrue(state.imageCatalog.all { it.type == "image" })
        // foto2 matches foto2 and foto20 to foto29, which gives 11.
        model.loadImageCatalog("foto2")
        until { state.imageCatalogLoaded && !state.imageCatalogLoading }
        assertEquals(11, state.imageCatalog.size)
        // Ensuring foto1 adds it to the selections and to the catalog, even though the current
        // search held only foto2 matches.
        model.ensureCatalogImage(ids[0])
        until { ids[0] in state.imageCatalogSelections }
        assertTrue(state.imageCatalog.any { it.id == ids[0] && it.fileName == "foto1.jpg" })
    }

    @Test
    fun moderatesHidesRejectsArchivesAndDeletesMedia() {
        signIn()
        val event = createAndOpenEvent()
        val (a, b, c) = (1..3).map { seedMedia(event.id, "m$it.jpg") }
        // Passing false hides the item from the wall, while moderateStatus sets the status itself.
        model.moderate(a, false)
        settle()
        assertFalse(stored(a).getBoolean("wallVisible"))
        model.moderateStatus(b, "rejected")
        settle()
        assertEquals("rejected", stored(b).getString("status"))
        // The bulk archive updates the real item and reports the missing id in mediaActionErrors,
        // so the notice shows 1 updated and 1 needing review.
        model.bulkMedia("archive", listOf(c, "no-existe"))
        settle()
        assertEquals("archived", stored(c).getString("status"))
        assertEquals(text(R.string.event_value_1_s_archivos_actualizados_2_s_necesitan_revision, "1", "1"), state.notice)
        assertEquals(text(R.string.event_el_archivo_ya_no_existe), state.mediaActionErrors["no-existe"])
        // Deleting keeps the record with status deleted, and the list drops it.
        model.deleteMedia(a)
        settle()
        assertEquals("deleted", stored(a).getString("status"))
        until { state.media.map { it.id }.toSet() == setOf(b, c) }
    }

    @Test
    fun viewsSharesAndDownloadsMedia() {
        signIn()
        val event = createAndOpenEvent()
        // Seeded as processing with no content, so the viewer first fails with the not-available
        // error in its section.
        val photo = seedMedia(event.id, "foto.png", file = false, status = "processing")
        model.navigateEventSection("media")
        mediaSettled()
        model.openMediaViewer(photo)
        until { state.sectionLoading.isEmpty() && "media-viewer" in state.sectionErrors }
        assertEquals(text(R.string.event_el_archivo_todavia_no_esta_disponible_2), state.sectionErrors["media-viewer"])
        // Adding the content is enough for the retry to succeed, even though the status is still
        // processing.
        synchronized(stubs.api) { stubs.api.files[photo] = "image/jpeg" to byteArrayOf(1, 2, 3, 4) }
        model.retryMediaViewer()
        until { state.viewingMedia?.url != null && state.sectionLoading.isEmpty() }
        assertEquals(photo, state.viewingMedia!!.id)
        model.closeMediaViewer()
        assertNull(state.viewingMedia)

        // The share copies the bytes into the cache's shared folder as torverel-<id>.jpg and sends
        // them as image/jpeg, following the stored MIME type rather than the .png name.
        model.shareMedia(state.media.single())
        settle()
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("app.torverel.dev.sharing", shared.authority)
        assertEquals(listOf<Byte>(1, 2, 3, 4), File(compose.activity.cacheDir, "shared/torverel-$photo.jpg").readBytes().toList())

        // The download request targets the file endpoint, uses the file name as its title and
        // saves under the same torverel-<id>.jpg name.
        model.downloadMedia(photo)
        settle()
        assertEquals(text(R.string.event_descarga_anadida_encontraras_el_archivo_en_descargas), state.notice)
        val downloads = shadowOf(compose.activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertTrue(request.uri.toString().endsWith("/api/files/$photo"))
        assertEquals("foto.png", request.title)
        assertTrue(request.destination.toString().endsWith("torverel-$photo.jpg"))
    }

    @Test
    fun findsAndInspectsDuplicatesAndListsRetention() {
        signIn()
        val event = createAndOpenEvent()
        // Two items share the sha abc, so they form the single duplicate group with the SHA-256
        // reason; c gets its own random sha.
        val twins = listOf(seedMedia(event.id, "a.jpg", sha = "abc"), seedMedia(event.id, "b.jpg", sha = "abc"))
        seedMedia(event.id, "c.jpg")
        model.loadDuplicates()
        settle()
        val group = state.duplicates.single()
        assertEquals(twins.toSet(), group.ids.toSet())
        assertEquals(text(R.string.event_contenido_identico_sha_256), group.reason)
        // Inspecting with an extra unknown id loads the known items and reports the failure as an
        // error prefixed with that id.
        model.inspectDuplicate(group.ids + "no-existe")
        settle()
        assertEquals(twins.toSet(), state.duplicateMedia.keys)
        assertTrue(state.error!!.startsWith("no-existe: "))
        model.openMediaViewer(twins[1])
        until { state.viewingMedia?.fileName == "b.jpg" && state.sectionLoading.isEmpty() }
        // All three items appear in retention, each with a delete date.
        model.loadMediaRetention()
        settle()
        assertEquals(3, state.retentionMedia.size)
        assertTrue(state.retentionMedia.all { it.deleteAt.isNotBlank() })
        assertEquals(text(R.string.event_todas_las_paginas_actuales_revisadas), state.retentionNote)
    }

    @Test
    fun createsAndRevokesTheWallToken() {
        signIn()
        val event = createAndOpenEvent()
        // The api maps the new token to the event; revoking removes that mapping and clears the
        // token from state.
        model.createWallToken()
        settle()
        val token = state.wallToken!!
        assertEquals(event.id, stubs.api.wallTokens[token])
        model.revokeWallToken(token)
        settle()
        assertNull(state.wallToken)
        assertFalse(token in stubs.api.wallTokens)
        assertEquals(text(R.string.event_acceso_al_muro_revocado), state.notice)
    }

    @Test
    fun requestsAndPagesTheAccountExport() {
        signIn()
        val event = createAndOpenEvent()
        (1..31).forEach { seedMedia(event.id, "foto$it.jpg") }
        // Thirty-one originals give a first page of 30 and a next page holding foto31. After one
        // more item is seeded, a refresh keeps the page and shows the new item after foto31. Going
        // back returns to the first page with no cursor and an empty back stack.
        model.exportAccount()
        settle()
        assertEquals("ready", state.accountExportStatus)
        assertNotNull(state.accountExportUrl)
        assertEquals(30, state.accountOriginals.size)
        model.nextAccountExportPage()
        settle()
        assertEquals(listOf("foto31.jpg"), state.accountOriginals.map { it.fileName })
        seedMedia(event.id, "otra.jpg")
        model.refreshAccountExport()
        settle()
        assertEquals(listOf("foto31.jpg", "otra.jpg"), state.accountOriginals.map { it.fileName })
        model.previousAccountExportPage()
        settle()
        assertEquals("foto1.jpg", state.accountOriginals.first().fileName)
        assertNull(state.accountMediaCursor)
        assertTrue(state.accountPreviousMediaCursors.isEmpty())
    }
}
