/*
 * Runs one AI transformation job through its whole life via the view model against the stub API.
 * It loads styles and quota, then starts a job that the stub holds in "queued". Starting again for
 * the same photo and style recovers that job through the stored attempt receipt. The job is then
 * cancelled, a new one is forced, the stub completes it, and the result is compared with the
 * original photo.
 */
package app.torverel.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class AiTest : AppTest() {
    @Test
    fun startsKeepsRecoversCancelsAndInspectsAiJobs() {
        signIn()
        val event = createAndOpenEvent()
        val photo = seedMedia(event.id, "retrato.jpg")
        // The flag lives on the server that every test in this JVM shares, so the finally block
        // must reset it.
        stubs.api.holdAiJobs = true
        try {
            model.loadStylesAndJobs()
            // settle() only watches busy, so this waits until the quota has arrived and every
            // loading section has cleared.
            until { state.aiQuota != null && state.sectionLoading.isEmpty() }
            assertEquals(listOf("watercolor"), state.styles.map { it.id })
            assertEquals(20, state.aiQuota!!.getInt("remaining"))
            model.startJob(photo, "watercolor", false)
            settle()
            val first = state.jobs.single()
            assertEquals("queued", first.status)
            assertEquals(text(R.string.event_solicitud_confirmada_el_recibo_queda_guardado_para_recuperarla), state.notice)
            assertEquals(first.id, model.aiAttempt(photo, "watercolor")!!.jobId)
            model.startJob(photo, "watercolor", false)
            settle()
            assertEquals(text(R.string.event_trabajo_recuperado_no_se_ha_creado_otra_transformacion), state.notice)
            // Exactly one stub job for this event shows that the repeated start created nothing
            // new on the server.
            assertEquals(1, synchronized(stubs.api) { stubs.api.jobs.values.count { it.optString("eventId") == event.id } })
            model.cancelJob(first.id)
            settle()
            assertEquals("cancelled", state.jobs.single().status)
            assertEquals("cancelled", stubs.api.jobs.getValue(first.id).getString("status"))
            // Passing true after the cancellation gives a new job id, and the attempt receipt now
            // points at that id.
            model.startJob(photo, "watercolor", true)
            settle()
            val second = state.jobs.first()
            assertNotEquals(first.id, second.id)
            assertEquals(second.id, model.aiAttempt(photo, "watercolor")!!.jobId)
            // finishJobs completes the held jobs in the stub, and the state only shows this after
            // refreshJobs.
            stubs.api.finishJobs()
            model.refreshJobs()
            settle()
            val done = state.jobs.first { it.id == second.id }
            assertEquals("succeeded", done.status)
            model.inspectJob(done)
            settle()
            assertEquals(photo to done.resultMediaId, state.comparison!!.let { it.first.id to it.second.id })
            model.loadStylesAndJobs()
            // Two jobs were started, but the first was cancelled, so the expected used count is 1.
            until { state.aiQuota!!.getInt("used") == 1 && state.sectionLoading.isEmpty() }
        } finally {
            stubs.api.holdAiJobs = false
        }
    }
}
