package app.torverel.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The start: the view model, the dev update controller, incoming links and the sign-in screens. */
class MainActivity : ComponentActivity() {
    private val model: TorverelViewModel by viewModels()
    private lateinit var updates: AppUpdateController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updates = AppUpdateController(this)
        // A cold start by the sign-in redirect completes that sign-in (a restore would keep the model busy and drop it),
        // and a recreated activity does not hand the spent redirect over again.
        val redirect = intent?.data?.toString()?.startsWith(BuildConfig.SIGN_IN_REDIRECT_URI) == true
        if (!redirect || savedInstanceState != null) model.restoreSession()
        if (!redirect || savedInstanceState == null) receive(intent)
        setContent {
            val state by model.state.collectAsState()
            val update by updates.state.collectAsState()
            // A held link or invitation code is read once the session allows it (after restore or sign-in).
            LaunchedEffect(state.busy, state.signedIn, state.meId, state.sharedEvent?.id, state.sharedEvent?.signIn) {
                model.resolveSharedEvent()
            }
            LaunchedEffect(state.busy, state.signedIn, state.selected, state.pendingCode, state.incomingInvitationRevision) {
                state.pendingCode?.let { model.resolvePendingInvitation(it, state.incomingInvitationRevision) }
            }
            MaterialTheme(colorScheme = torverelColorScheme(isSystemInDarkTheme())) {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(update.message)
                        TextButton(onClick = updates::action) { Text(update.action) }
                        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        state.notice?.let { Text(it) }
                        if (!state.signedIn) AuthScreen(state, model)
                    }
                    // Signing in from a link shows the sign-in screens until the session is there.
                    state.sharedEvent?.takeUnless { it.signIn && !state.signedIn }?.let { SharedEventScreen(it, state.signedIn, model, model::openSharedMemberEvent) }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    override fun onResume() {
        super.onResume()
        updates.onResume()
    }

    override fun onPause() {
        updates.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        updates.onDestroy()
        super.onDestroy()
    }

    private fun receive(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.toString().startsWith(BuildConfig.SIGN_IN_REDIRECT_URI)) model.completeLogin(uri)
        else model.receiveEventOrInviteLink(uri)
    }
}
