package app.torverel.android

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    @Test
    fun signsInWithEmailFromTheLoginScreen() {
        val email = newEmail()
        stubs.cognito.createUser(email, PASSWORD, "Ana")
        compose.onNodeWithText(text(R.string.auth_correo_electronico)).performTextInput(email)
        compose.onNodeWithText(text(R.string.auth_contrasena)).performTextInput(PASSWORD)
        compose.onNodeWithText(text(R.string.auth_entrar)).performScrollTo().performClick()
        until { state.signedIn && state.meId.isNotBlank() }
        assertEquals(email, state.meEmail)
        model.logout()
        until { !state.signedIn }
        assertFalse(state.signedIn)
        assertTrue(state.events.isEmpty())
    }
}
