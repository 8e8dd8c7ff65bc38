package app.torverel.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start: MainActivity under Robolectric against the stand-ins, optionally opened with a link
 * (-Dlink=...), for -Dseconds (default 3) of running time; queued work meets its constraints, so the update check
 * runs (-Dtorverel.release.file=... gives the stand-in a release); the screen is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Stubs.server
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds")?.toLongOrNull() ?: 3L)
            val work = WorkManager.getInstance(context)
            while (System.currentTimeMillis() < end) {
                // A device with a network: queued work (the update check at start) meets its constraints.
                work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                    .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Every window in order (the activity, then a dialog such as the shared event), one over the other.
                @Suppress("UNCHECKED_CAST")
                val views = Class.forName("android.view.WindowManagerGlobal").let { global ->
                    global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>
                }
                views.ifEmpty { listOf(root) }.forEach { it.draw(canvas) }
                File("target").mkdirs()
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
