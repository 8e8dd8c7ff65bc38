/*
 * Runs the shared-event flow end to end under Robolectric. A signed-in manager builds and
 * publishes an event, adds two modules and two uploaded photos, then signs out. The test opens the
 * event's link and checks the public view through paging, filters, hiding a photo, the media
 * viewer, the planning tab and member sign-in, which hands the event back to the member app. A
 * second test opens the link of an event that was never published and expects the unavailable
 * message with no retry. Links reach the running activity through `open`, photos go through
 * `upload`, and every wait reads the shared-event state through `link`.
 */
package app.torverel.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Fixed qualifiers give a 360 by 640 dp window at xhdpi, which is 720 by 1280 pixels. Layout and
 * the saved screenshot therefore have the same size on every run.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SharedEventTest : AppTest() {
    /**
     * Hands the link to the activity that is already running as an ACTION_VIEW intent through
     * onNewIntent, instead of launching a new activity. The call runs on the UI thread.
     */
    private fun open(link: String) = compose.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * Asserted non-null, so reading it while no shared event is set throws NullPointerException.
     */
    private val link get() = state.sharedEvent!!

    /** Picks PNG files through the app's FileProvider and runs their upload work. */
    private fun upload(eventId: String, vararg names: String) {
        // The activity serves as the context for the cache folder, the FileProvider and
        // WorkManager alike.
        val context = compose.activity
        model.uploadMany(names.mapIndexed { index, name ->
            val file = File(context.cacheDir, "shared/$name").apply { parentFile!!.mkdirs() }
            // Each image is a 60 by 40 bitmap. Index 0 gets one fill color and every later file
            // gets another, so the two thumbnails can be told apart in the screenshot.
            val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(if (index == 0) Color.rgb(214, 96, 77) else Color.rgb(70, 130, 180)) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // getUriForFile throws IllegalArgumentException if the file lies outside the paths
            // configured for the "app.torverel.dev.sharing" authority.
            FileProvider.getUriForFile(context, "app.torverel.dev.sharing", file)
        })
        // Settles first, so the work that uploadMany queues exists before it is looked up by tag.
        settle()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Under the test work manager, work stays enqueued until its constraints are marked met.
        // This releases every piece of work tagged with the event at once.
        WorkManager.getInstance(context).getWorkInfosByTag("event:$eventId").get().forEach { driver.setAllConstraintsMet(it.id) }
        // Waits until the stub holds as many ready media for this event as names were given. With
        // "tarta.png" and "baile.png" that is two. Ready media already stored for the same event
        // would count too.
        until { stubs.api.media.values.count { it.optString("eventId") == eventId && it.optString("status") == "ready" } == names.size }
    }

    @Test
    fun sharedLinkShowsThePublicEventWallViewerAndMemberSignIn() {
        val email = signIn()
        val event = createAndOpenEvent("Boda en el jardín")
        model.changePublication("live")
        until { state.selected?.status == "live" && !state.busy }
        model.createModule("venues", "Iglesia de San Juan", "Calle Mayor 1"); settle()
        model.createModule("menus", "Menú de boda", "Tres platos"); settle()
        upload(event.id, "tarta.png", "baile.png")
        model.logout()
        until { !state.signedIn }
        // With a page size of 1, the first wall page holds one photo and "more" fetches the
        // second. The finally block puts 30 back so later tests get full pages.
        stubs.api.pageSize = 1
        try {
            open("https://events.example/event/${event.id}")
            // The first page is in when the public event is loaded, exactly one photo is listed
            // and loading has stopped.
            until { link.publicEvent != null && link.media.size == 1 && !link.loadingMedia }
            assertEquals(event.id, link.publicEvent!!.id)
            // The four section labels exist because the event is live and has venues, menus and
            // photos.
            listOf(R.string.details, R.string.visual_planning, R.string.visual_menu, R.string.ui_fotos)
                .forEach { compose.onNodeWithText(text(it)).assertExists() }
            compose.onNodeWithText(text(R.string.more)).performClick()
            until { link.media.size == 2 && !link.loadingMedia }
            // For the second page the stub slices from offset 1 to 2. Since 2 equals the two items
            // held, it returns no next cursor, and the cursor reads null.
            assertNull(link.cursor)
            compose.onNodeWithText(text(R.string.video)).performClick()
            until { link.filter == "video" && !link.loadingMedia }
            // Both uploads are PNG images, so the video filter lists nothing.
            assertTrue(link.media.isEmpty())
            // The page size goes back to 30 before "all" is chosen, so both photos arrive in one
            // page.
            stubs.api.pageSize = 30
            compose.onNodeWithText(text(R.string.wall_all)).performClick()
            until { link.filter == "all" && link.media.size == 2 && !link.loadingMedia }
            screenshot()
            // The stub's store changes while its server runs, so the change is made under its
            // lock. With wallVisible false, baile.png no longer counts as on the wall, and the
            // public listing after refresh returns only tarta.png.
            synchronized(stubs.api) { stubs.api.media.values.first { it.optString("fileName") == "baile.png" }.put("wallVisible", false) }
            compose.onNodeWithContentDescription(text(R.string.refresh)).performClick()
            until { link.media.map { it.fileName } == listOf("tarta.png") && !link.loadingMedia }
            compose.onNodeWithContentDescription("tarta.png").performClick()
            until { link.viewingMedia?.fileName == "tarta.png" && !link.viewingMediaLoading }
            // The viewer's URL ends in /files/<media id>, the route from which the stub serves
            // media bytes.
            assertTrue(link.viewingMedia!!.url!!.endsWith("/files/${link.viewingMedia!!.id}"))
            compose.onNodeWithContentDescription(text(R.string.visual_back_to_photos)).performClick()
            until { link.viewingMedia == null }
            compose.onNodeWithText(text(R.string.visual_planning)).performClick()
            compose.onNodeWithText("Iglesia de San Juan").assertExists()
            compose.onNodeWithText(text(R.string.member_sign_in)).performClick()
            until { link.signIn }
            // After member sign-in is chosen, the public sections are gone from the screen.
            compose.onNodeWithText(text(R.string.visual_planning)).assertDoesNotExist()
            model.nativeLogin(email, PASSWORD)
            // waitForIdle runs inside the condition so that Compose catches up on every poll. The
            // wait ends once the shared view knows the signed-in account's member event.
            until { compose.waitForIdle(); state.sharedEvent?.memberEvent != null }
            compose.onNodeWithText(text(R.string.open_in_member_app)).performClick()
            until { state.selected?.id == event.id }
            // Opening the event in the member app selects it and clears the shared-event state.
            // The creator's role is event_manager.
            assertNull(state.sharedEvent)
            assertEquals("event_manager", state.selected!!.role)
        } finally {
            stubs.api.pageSize = 30
        }
    }

    @Test
    fun unpublishedEventShowsUnavailableWithoutRetry() {
        signIn()
        val event = createAndOpenEvent("Borrador")
        model.logout()
        until { !state.signedIn }
        // Uses the torverel-event scheme with a trailing slash, the second link form this test
        // resolves.
        open("torverel-event://events.example/event/${event.id}/")
        until { !link.resolving }
        // The event is never published here, and the stub's public route answers 404 for any event
        // that is not live. The app shows this as unavailable, with no public event and no error
        // set, and offers no "try again".
        assertNull(link.publicEvent)
        assertNull(link.error)
        compose.onNodeWithText(text(R.string.shared_event_unavailable)).assertExists()
        compose.onNodeWithText(text(R.string.try_again)).assertDoesNotExist()
    }

    private fun screenshot() {
        // Lets the thumbnails load before drawing every window (the activity, then the dialog).
        repeat(50) { compose.waitForIdle(); Thread.sleep(20) }
        // Drawing runs on the UI thread, the thread that owns the views.
        compose.runOnUiThread { draw() }
    }

    /**
     * Draws every window onto one bitmap sized to the activity's decor view, so a dialog window
     * lands over the activity. The windows come from WindowManagerGlobal's private mViews list,
     * read by reflection, and the result is saved as target/shared-event.png.
     */
    private fun draw() {
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val global = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        (global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>)
            .forEach { it.draw(canvas) }
        // Creates target first so that writing the PNG works in a fresh checkout.
        File("target").mkdirs()
        File("target/shared-event.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
