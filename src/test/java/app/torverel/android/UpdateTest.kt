package app.torverel.android

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test

internal fun devReleaseJson(code: Long, url: String = "https://updates.example/downloads/torverel-dev.apk") =
    """{"versionCode":$code,"versionName":"0.1.${code - 1}","sha256":"${"a".repeat(64)}","signerSha256":"${"b".repeat(64)}","sizeBytes":1000,"downloadUrl":"$url","applicationId":"app.torverel.dev"}"""

class UpdateTest : AppTest() {
    private fun shows(id: Int, vararg args: Any) = compose.onAllNodesWithText(text(id, *args)).fetchSemanticsNodes().isNotEmpty()
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performClick()
    private fun runCheck() {
        until { shows(R.string.update_actualizacion_dev_esperando_conexion_o_reintento) }
        val check = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork(UPDATE_WORK).get().single { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(compose.activity)!!.setAllConstraintsMet(check.id)
    }

    @Test
    fun updateButtonCancelsRetriesRefusesABadReleaseAndFindsTheAppCurrent() {
        try {
            until { shows(R.string.update_actualizacion_dev_esperando_conexion_o_reintento) }
            click(R.string.update_cancelar_descarga)
            until { shows(R.string.update_descarga_cancelada_puedes_seguir_usando_torverel) }
            stubs.release.json = devReleaseJson(21, url = "http://updates.example/downloads/torverel-dev.apk")
            click(R.string.retry)
            runCheck()
            until { shows(R.string.update_no_se_pudo_verificar_la_actualizacion_puedes_seguir) }
            stubs.release.json = devReleaseJson(20)
            click(R.string.retry)
            runCheck()
            until { shows(R.string.update_torverel_1_s_al_dia, "0.1.19") }
        } finally {
            stubs.release.json = null
        }
    }
}
