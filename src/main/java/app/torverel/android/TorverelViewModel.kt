/*
 * Keeps the app's whole screen state in one MutableStateFlow of TorverelState and turns user
 * actions into calls on TorverelClient, CognitoAuth and WorkManager, writing each result back into
 * that flow. User writes run through act, which admits one at a time behind the busy flag and
 * pauses running section reads until it ends. Background reads run through localRead, one job per
 * section name. Blocking calls go through io, which drops results that arrive after
 * authenticationEpoch changed. Request counters, captured before a call and compared after it, let
 * only the newest request write state. Uploads are journaled on disk and queued as tagged
 * WorkManager work.
 */
package app.torverel.android

import android.app.Application
import android.app.DownloadManager
import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SavedStateHandle keeps the shared-event link, its sign-in flag and the invitation revision
 * across process recreation; everything else in the state starts from defaults or from the
 * client's stored pending invites.
 */
class TorverelViewModel(
    app: Application,
    private val savedState: SavedStateHandle
) : AndroidViewModel(app) {
    /**
     * Every API, token and pending-invite call goes through this one client; internal visibility
     * lets other code of the module, outside this class, use the same instance.
     */
    internal val client = TorverelClient(app)
    /**
     * Upload work is enqueued here and found again through its tags; the tag torverel_upload marks
     * every upload work item.
     */
    private val work = WorkManager.getInstance(app)
    /**
     * The initial state comes from the saved-state keys, so a shared event link and the invitation
     * revision persist across process recreation; signIn is set only when the stored flag is
     * true, and a missing flag counts as false.
     */
    internal val mutable = MutableStateFlow(
        TorverelState(
            sharedEvent = savedState.get<String>("sharedEventId")?.let {
                SharedEventLink(
                    id = it,
                    signIn = savedState.get<Boolean>("sharedEventSignIn") == true
                )
            },
            incomingInvitationRevision = savedState["incomingInvitationRevision"] ?: 0L,
            pendingCode = client.pendingInvite(),
            pendingManagerCode = client.pendingManagerInvite()
        )
    )
    /**
     * Read-only view for the UI; every write goes through mutable.
     */
    val state: StateFlow<TorverelState> = mutable.asStateFlow()
    /**
     * Read from the client on each access, not cached.
     */
    val configured get() = client.configured
    /**
     * Last challenge response from CognitoAuth that still needs an answer; handleAuth replaces or
     * clears it and respondChallenge reads it. While it is null, respondChallenge fails and asks
     * the user to sign in again.
     */
    private var challenge: JSONObject? = null
    /**
     * Username sent as USERNAME in challenge answers; nativeLogin sets it to the typed email and
     * handleAuth may replace it with the name returned in the challenge parameters.
     */
    private var challengeUsername = ""
    /**
     * Generation counters: a read copies its counter before the request and writes its result only
     * if the counter is unchanged afterwards, so incrementing one (a newer request,
     * cancelEventReads) makes every older result stale.
     */
    private var summaryRequest = 0L
    /**
     * Incremented by cancelEventReads whenever an event opens or closes or an action starts;
     * localRead and retryMediaViewer compare against it.
     */
    internal var eventRequest = 0L
    private var invitationRequest = 0L
    private var mediaRequest = 0L
    private var imageCatalogRequest = 0L
    private var mediaViewerRequest = 0L
    /**
     * Incremented by authPage and logout. io throws a cancellation when it changed during a call,
     * and act then neither shows that call's error nor clears busy, because authPage and logout
     * already reset the state.
     */
    internal var authenticationEpoch = 0L
    /**
     * Makes restoreSession run at most once per ViewModel; completeLogin sets it as well, and
     * receiveEventOrInviteLink only reads a shared event once it is true.
     */
    private var sessionInitializationStarted = false
    /**
     * Event id and meId of the last shared-event read; resolveSharedEvent skips a call with the
     * same pair unless forced, and a new meId after sign-in makes the pair differ so the event is
     * read again.
     */
    private var sharedEventReader: Pair<String, String>? = null
    /**
     * Jobs of the shared-event, shared-media and shared-viewer reads; a new read of the same kind
     * cancels the previous one and dismissSharedEvent cancels all three.
     */
    private var sharedEventRead: Job? = null
    private var sharedMediaRead: Job? = null
    private var sharedMediaViewerRead: Job? = null
    /**
     * The code and revision last passed on by resolvePendingInvitation; a repeated call with the
     * same pair does nothing even if the earlier resolve failed, and logout clears it.
     */
    private var pendingInvitationAttempt: Pair<String, Long>? = null
    /**
     * Running act and resolveInvitation jobs; each removes itself on completion, and logout and
     * closeEvent cancel whatever is left.
     */
    private val actions = mutableSetOf<Job>()
    /**
     * Stores AI attempts per user, event, media and style; startJob reads, begins and confirms
     * them and aiAttempt exposes the stored one.
     */
    private val aiAttempts = AiAttemptStore(app)
    /**
     * WorkManager ids whose success was already handed to pendingMedia. The work-info flow emits
     * the whole list on every change, so without this set a finished upload would be queued for
     * polling again on each emission.
     */
    private val observedUploads = mutableSetOf<UUID>()
    /**
     * Media ids waiting for a final status, filled when an upload succeeds and drained by the
     * polling loop in init.
     */
    private val pendingMedia = mutableMapOf<String, PendingMedia>()
    /**
     * At most one job per section name; localRead cancels the previous job of a section before
     * storing the new one.
     */
    internal val sectionJobs = mutableMapOf<String, Job>()
    /**
     * Last read block per section, kept so act can restart the reads it interrupts;
     * cancelEventReads and cancelMediaViewerRead forget them.
     */
    internal val sectionReads = mutableMapOf<String, suspend () -> Unit>()
    internal val application: Application get() = getApplication()

    /**
     * Both loops run in viewModelScope, so they end when the ViewModel is cleared.
     */
    init {
        // Polls pending media of the selected event until each one reaches a final status.
        viewModelScope.launch {
            // Never exits by itself; delay is cancellable, so the loop stops with viewModelScope.
            while (true) {
                delay(5000L)
                val current = mutable.value
                val eventId = current.selected?.id
                // Only entries of the selected event and of the client's current session are
                // polled; the others wait until that event and session are active again, or until
                // they expire.
                val relevant = pendingMedia.filterValues {
                    it.eventId == eventId && it.sessionId == client.sessionId
                }
                // A tick is skipped while no event is open, the user is signed out, an action is
                // running or nothing is pending; the next check follows 5 seconds later.
                if (eventId == null || !current.signedIn || current.busy || relevant.isEmpty()) continue
                relevant.forEach { (mediaId, pending) ->
                    if (System.currentTimeMillis() - pending.queuedAt > 600_000L) {
                        // Entries queued more than 10 minutes ago (600,000 ms) are dropped without
                        // another request, so a media item that never settles is not polled
                        // forever.
                        pendingMedia.remove(mediaId)
                        return@forEach
                    }
                    // An exception from the request is swallowed here, which leaves the entry in
                    // place for the next tick.
                    runCatching {
                        val response = io { client.get("/events/$eventId/media/$mediaId") }
                        val status = response.optJSONObject("media")?.optString("status")
                        // Only these four statuses end polling; any other status keeps the entry
                        // for the next tick.
                        if (status == "ready" || status == "failed" || status == "rejected" || status == "deleted") {
                            pendingMedia.remove(mediaId)
                            // Checked again after the request suspended, because the user may have
                            // switched event or session meanwhile; the entry is removed either
                            // way.
                            if (mutable.value.selected?.id == eventId &&
                                client.sessionId == pending.sessionId
                            ) {
                                // Only lists that were already loaded are refreshed; unopened
                                // lists stay untouched.
                                if (mutable.value.mediaLoaded) refreshMedia()
                                if (mutable.value.imageCatalogLoaded) {
                                    loadImageCatalog(mutable.value.imageCatalogSearch)
                                }
                                // Every entry created by the upload observer has announce set, so
                                // each finished upload shows one notice, whose text depends on
                                // whether the status is ready.
                                if (pending.announce) {
                                    mutable.update {
                                        it.copy(
                                            notice = getApplication<Application>().getString(
                                                if (status == "ready") R.string.event_tu_archivo_ya_esta_disponible_en_la_galeria
                                                else R.string.event_el_archivo_no_se_pudo_procesar_revisa_el
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Watches the queued upload work.
        viewModelScope.launch {
            // Emits the full list of upload work infos each time any of them changes; each
            // emission rebuilds state.uploads from scratch.
            work.getWorkInfosByTagFlow("torverel_upload").collect { infos ->
                val directory = File(getApplication<Application>().filesDir, "uploads")
                // Cancelled work leaves the list; finished uploads are handed once to the media poll.
                val uploads = infos.filter { it.state != WorkInfo.State.CANCELLED }.map { info ->
                    val tag = { prefix: String -> info.tags.firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix).orEmpty() }
                    // The tag helper returns the text after the first tag with the given prefix,
                    // or an empty string; a work item tagged upload:K and event:E gives key K and
                    // event E.
                    val key = tag("upload:")
                    // Finished work carries its values in outputData, while running work reports
                    // them through progress.
                    val data = if (info.state.isFinished) info.outputData else info.progress
                    // Set.add returns false for an id already seen, so the success of each work
                    // item reaches pendingMedia once.
                    if (info.state == WorkInfo.State.SUCCEEDED && observedUploads.add(info.id)) {
                        // A blank or missing mediaId leaves nothing to poll.
                        info.outputData.getString("mediaId")?.takeIf { it.isNotBlank() }?.let {
                            pendingMedia[it] = PendingMedia(tag("event:"), System.currentTimeMillis(), tag("session:"), true)
                        }
                    }
                    // Progress is forced to 100 for succeeded work; the file name falls back to
                    // the upload journal and then to an empty string; the last flag is true only
                    // for failed work whose staged data file still exists, which is what
                    // retryUpload needs.
                    TorverelUpload(
                        info.id, key, tag("event:"), info.state.name.lowercase(),
                        if (info.state == WorkInfo.State.SUCCEEDED) 100 else data.getInt("progress", 0),
                        data.getString("error").orEmpty(),
                        data.getString("fileName") ?: runCatching { UploadJournal(directory, key).name }.getOrDefault(""),
                        info.state == WorkInfo.State.FAILED && File(directory, "$key.data").isFile,
                    )
                }
                // Replaces the whole list, so cancelled work, filtered out above, disappears from
                // the UI.
                mutable.update { it.copy(uploads = uploads) }
                // Runs after each emission so journals of the current session and user that have
                // no work get queued again.
                recoverStagedUploads()
            }
        }
    }

    /**
     * Switches the auth screen and drops the whole signed-in context: the epoch increment turns
     * in-flight io results into cancellations, the client's authentication is invalidated, any
     * challenge is dropped, and busy is cleared even if an action was still running.
     */
    fun authPage(page: String) {
        authenticationEpoch++
        client.invalidateAuthentication()
        challenge = null; challengeUsername = ""
        mutable.update {
            it.copy(
                authStep = page,
                selected = null,
                events = emptyList(),
                busy = false,
                error = null,
                notice = null
            )
        }
    }
    /**
     * The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK is needed; a
     * failure, such as no app to handle the URI, becomes the error message.
     */
    fun googleLogin() {
        try {
            val destination = client.googleAuthorization()
            getApplication<Application>().startActivity(Intent(Intent.ACTION_VIEW, destination).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (error: Exception) {
            mutable.update { it.copy(error = error.message ?: getApplication<Application>().getString(R.string.event_no_se_puede_abrir_google)) }
        }
    }

    // Account actions: native login, sign-up, confirmation, resending the code,
    // forgotten password and password reset, each pushing its result into state.
    fun nativeLogin(email: String, password: String) {
        act {
            client.invalidateAuthentication()
            val normalized = email.trim()
            mutable.update { it.copy(authEmail = normalized) }
            // Kept as the fallback username for any challenge handleAuth receives.
            challengeUsername = normalized
            try {
                handleAuth(io { CognitoAuth.login(getApplication(), normalized, password) })
            } catch (error: CognitoException) {
                // These two errors also move the user to the step that resolves them; the error is
                // rethrown so act still shows its message.
                if (error.reason == "UserNotConfirmedException") {
                    mutable.update { it.copy(authStep = "confirm") }
                }
                if (error.reason == "PasswordResetRequiredException") {
                    mutable.update { it.copy(authStep = "forgot") }
                }
                throw error
            }
        }
    }

    /**
     * signUpCoroutine takes the password first, then email and name, unlike this method.
     */
    fun signUp(email: String, name: String, password: String) {
        act { signUpCoroutine(password, email, name) }
    }

    /**
     * Confirms the account held in state.authEmail, so the email must already be in state from an
     * earlier step.
     */
    fun confirmSignUp(code: String) {
        act {
            io {
                CognitoAuth.call(
                    getApplication(),
                    "ConfirmSignUp",
                    CognitoAuth.clientBody()
                        .put("Username", mutable.value.authEmail)
                        .put("ConfirmationCode", code.trim())
                )
            }
            mutable.update { it.copy(authStep = "login", notice = getApplication<Application>().getString(R.string.event_correo_verificado_entra_con_tu_contrasena)) }
        }
    }

    fun resendConfirmation() {
        act {
            // resendAt is one cooldown shared with forgotPassword: a successful call sets it 60
            // seconds ahead, and both refuse to call again before then.
            if (System.currentTimeMillis() < mutable.value.resendAt) {
                throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_espera_antes_de_solicitar_otro_codigo))
            }
            io {
                CognitoAuth.call(getApplication(), "ResendConfirmationCode", CognitoAuth.clientBody().put("Username", mutable.value.authEmail))
            }
            mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_codigo_enviado_revisa_tambien_la_carpeta_de_spam), resendAt = System.currentTimeMillis() + 60_000L) }
        }
    }

    fun forgotPassword(email: String) {
        act {
            if (System.currentTimeMillis() < mutable.value.resendAt) {
                throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_espera_antes_de_solicitar_otro_codigo))
            }
            // The trimmed email is stored as authEmail, so later steps that read authEmail use the
            // same username.
            val normalized = email.trim()
            io {
                CognitoAuth.call(getApplication(), "ForgotPassword", CognitoAuth.clientBody().put("Username", normalized))
            }
            mutable.update { it.copy(authStep = "reset", authEmail = normalized, notice = getApplication<Application>().getString(R.string.event_si_existe_una_cuenta_con_ese_correo_recibiras), resendAt = System.currentTimeMillis() + 60_000L) }
        }
    }

    fun resetPassword(code: String, password: String) {
        // resetPasswordBody takes the password before the code.
        act { resetPasswordBody(password, code) }
    }

    fun respondChallenge(code: String, password: String, attributes: Map<String, String>) {
        act {
            // Fails when no challenge is stored, for example after handleAuth cleared it on
            // success or authPage reset it.
            val challenge = this.challenge
                ?: throw IllegalArgumentException(
                    getApplication<Application>().getString(R.string.event_vuelve_a_iniciar_sesion),
                )
            val name = challenge.getString("ChallengeName")
            // Every challenge answer carries the username; the branches below add the fields their
            // challenge needs.
            val responses = JSONObject().put("USERNAME", challengeUsername)
            // A var because MFA_SETUP replaces it with the session returned by verification.
            var session = challenge.getString("Session")
            when (name) {
                "NEW_PASSWORD_REQUIRED" -> {
                    // The new password is checked locally before any request, and each required
                    // attribute is sent as userAttributes.<name>, e.g. name becomes
                    // userAttributes.name.
                    require(validPassword(password)) {
                        getApplication<Application>()
                            .getString(R.string.event_la_nueva_contrasena_no_cumple_los_requisitos)
                    }
                    responses.put("NEW_PASSWORD", password)
                    attributes.forEach { (k, v) -> responses.put("userAttributes.$k", v) }
                }
                "MFA_SETUP" -> {
                    // Verify the authenticator code first; it yields a new session for the challenge response.
                    val verified = io {
                        // The friendly device name is the same fixed text on every device.
                        CognitoAuth.call(
                            getApplication(),
                            "VerifySoftwareToken",
                            JSONObject()
                                .put("Session", session)
                                .put("UserCode", code.trim())
                                .put("FriendlyDeviceName", "Torverel Android"),
                        )
                    }
                    require(verified.optString("Status") == "SUCCESS") {
                        getApplication<Application>().getString(R.string.event_el_codigo_no_es_correcto)
                    }
                    // The new session also goes into the stored challenge, so a later retry starts
                    // from it; for MFA_SETUP the final answer then holds only the username.
                    session = verified.getString("Session")
                    challenge.put("Session", session)
                }
                "SMS_MFA" -> responses.put("SMS_MFA_CODE", code.trim())
                "SOFTWARE_TOKEN_MFA" -> responses.put("SOFTWARE_TOKEN_MFA_CODE", code.trim())
                else -> error(
                    getApplication<Application>()
                        .getString(R.string.event_este_metodo_de_acceso_no_esta_disponible_recupera),
                )
            }
            // A result may contain tokens or yet another challenge; handleAuth deals with both.
            val result = io {
                CognitoAuth.call(
                    getApplication(),
                    "RespondToAuthChallenge",
                    CognitoAuth.clientBody()
                        .put("ChallengeName", name)
                        .put("Session", session)
                        .put("ChallengeResponses", responses),
                )
            }
            handleAuth(result)
        }
    }

    /**
     * Finishes any auth step. With AuthenticationResult it signs in; otherwise it stores the
     * challenge and moves to the page that answers it, or fails for challenge types the app does
     * not handle.
     */
    private suspend fun handleAuth(result: JSONObject) {
        if (result.has("AuthenticationResult")) {
            // The client's generation is captured before handing over the tokens;
            // acceptNativeTokens receives it together with the result.
            val generation = client.generation()
            client.acceptNativeTokens(result, generation)
            io {
                // Signing in cancels all upload work and deletes every staged file, so nothing
                // staged before this sign-in is sent under the new account.
                work.cancelAllWorkByTag("torverel_upload")
                File(getApplication<Application>().filesDir, "uploads").listFiles()?.forEach { it.delete() }
            }
            challenge = null
            mutable.update {
                it.copy(
                    authStep = "login",
                    mfaSetupKey = null,
                    requiredAuthAttributes = emptyList(),
                    signedIn = true,
                )
            }
            // Profile first, because recoverStagedUploads, called from loadMeInternal, compares
            // journals against meId.
            loadMeInternal()
            refreshEventsInternal()
            return
        }
        val parameters = result.optJSONObject("ChallengeParameters") ?: JSONObject()
        // Username fallback chain: USERNAME, then USER_ID_FOR_SRP, then the value already held;
        // blank counts as missing.
        challengeUsername = parameters.optString("USERNAME").ifBlank { parameters.optString("USER_ID_FOR_SRP").ifBlank { challengeUsername } }
        // The first when returns for NEW_PASSWORD_REQUIRED and MFA_SETUP; the two MFA code
        // challenges fall through to the second when.
        when (result.optString("ChallengeName")) {
            "SMS_MFA", "SOFTWARE_TOKEN_MFA" -> Unit
            "NEW_PASSWORD_REQUIRED" -> {
                // requiredAttributes arrives as a JSON array encoded in a string; unparsable or
                // missing text yields an empty list.
                val required = try {
                    JSONArray(parameters.optString("requiredAttributes", "[]"))
                } catch (_: Throwable) {
                    JSONArray()
                }
                // Strips the prefix so the UI shows plain names; respondChallenge adds it back.
                val attributes = (0 until required.length()).map { required.getString(it).removePrefix("userAttributes.") }
                challenge = result
                mutable.update { it.copy(authStep = "new_password", requiredAuthAttributes = attributes) }
                return
            }
            "MFA_SETUP" -> {
                // Associating a software token returns the secret shown as mfaSetupKey, together
                // with a new session.
                val setup = io { CognitoAuth.call(getApplication<Application>(), "AssociateSoftwareToken", JSONObject().put("Session", result.getString("Session"))) }
                // The setup call issues a new session that the following verification must use
                result.put("Session", setup.getString("Session"))
                challenge = result
                mutable.update {
                    it.copy(
                        authStep = "mfa_setup",
                        mfaSetupKey = setup.getString("SecretCode"),
                        requiredAuthAttributes = emptyList(),
                    )
                }
                return
            }
        }
        // Reached only by the two MFA code challenges and by anything unrecognised, including a
        // response without ChallengeName.
        when (result.optString("ChallengeName")) {
            "SMS_MFA", "SOFTWARE_TOKEN_MFA" -> {
                challenge = result
                mutable.update { it.copy(authStep = "mfa", requiredAuthAttributes = emptyList()) }
            }
            else -> {
                mutable.update { it.copy(requiredAuthAttributes = emptyList()) }
                // Thrown inside act, which shows the message.
                throw IllegalStateException(getApplication<Application>().getString(R.string.event_el_acceso_requiere_un_metodo_no_disponible_recupera))
            }
        }
    }
    /**
     * Runs at most once; later calls, including those after completeLogin set the flag, return at
     * once.
     */
    fun restoreSession() {
        if (sessionInitializationStarted) {
            return
        }
        sessionInitializationStarted = true
        act {
            // The client decides whether a stored session is still usable; signedIn mirrors that
            // result.
            val active = io { client.restoreSession() }
            mutable.update { it.copy(signedIn = active) }
            if (active) {
                loadMeInternal()
                refreshEventsInternal()
            }
        }
    }

    /**
     * Sets the flag first, so a later restoreSession call does nothing.
     */
    fun completeLogin(uri: Uri) {
        sessionInitializationStarted = true
        act {
            // Captured before completion so the check below can tell whether the login switched
            // sessions.
            val previousSession = client.sessionId
            io { client.completeLogin(uri) }
            // A different session must not pick up uploads staged by the previous one.
            if (previousSession != null && previousSession != client.sessionId)
                io {
                    work.cancelAllWorkByTag("torverel_upload")
                    File(getApplication<Application>().filesDir, "uploads")
                        .listFiles()
                        ?.forEach { it.delete() }
                }
            // Account export data belonged to the previous session, so it is cleared while
            // signedIn is set.
            mutable.update {
                it.copy(
                    signedIn = true,
                    accountExportStatus = "",
                    accountExportUrl = null,
                    accountOriginals = emptyList(),
                    accountMediaCursor = null,
                    accountNextMediaCursor = null,
                    accountPreviousMediaCursors = emptyList(),
                )
            }
            loadMeInternal()
            refreshEventsInternal()
        }
    }

    /**
     * Retries only the state where sign-in succeeded but the profile did not load, recognised by a
     * blank meId.
     */
    fun retryAccountInitialization() {
        val current = mutable.value
        if (current.signedIn && current.meId.isBlank()) act {
            loadMeInternal()
            refreshEventsInternal()
        }
    }

    private suspend fun loadMeInternal() {
        val response = io { client.get("/me") }
        // A response without a user object leaves id, name and email blank, which keeps
        // retryAccountInitialization available.
        val user = response.optJSONObject("user")
        mutable.update {
            it.copy(
                meId = user?.optString("id").orEmpty(),
                meName = user?.optString("displayName").orEmpty(),
                meEmail = user?.optString("email").orEmpty(),
            )
        }
        // Recovery depends on meId, so it runs once the profile is known.
        recoverStagedUploads()
    }

    /** Re-enqueues journaled uploads of this session and user that have no work scheduled. */
    private suspend fun recoverStagedUploads() {
        io {
            // Without a session nothing is recovered; return@io leaves only the io block.
            val session = client.sessionId ?: return@io
            val owner = mutable.value.meId
            val directory = File(getApplication<Application>().filesDir, "uploads")
            // Each upload owns a <key>.json journal; other files in the folder, such as
            // <key>.data, are skipped here.
            val journals = directory.listFiles { file ->
                file.isFile && file.name.endsWith(".json")
            }.orEmpty()
            for (entry in journals) {
                val key = entry.name.removeSuffix(".json")
                // Names that are not UUIDs are skipped; the UUID becomes the work id, the same id
                // stageUpload uses.
                val id = runCatching { UUID.fromString(key) }.getOrNull() ?: continue
                val journal = runCatching {
                    UploadJournal(directory, key)
                }.getOrNull() ?: continue
                // A journal is recovered only if its staged file exists and it belongs to the
                // current session and user.
                if (!journal.file.isFile || journal.sessionId != session || journal.ownerId != owner)
                    continue
                // Blocks on the WorkManager future, which runs inside io; work of any state,
                // finished included, prevents a second enqueue.
                val statuses = work.getWorkInfosByTag("upload:$key").get()
                if (statuses.isNotEmpty())
                    continue
                // Same constraints, backoff and tags as stageUpload, so the init observer treats
                // recovered work like new work.
                val request = OneTimeWorkRequestBuilder<UploadWorker>()
                    .setId(id)
                    .setInputData(workDataOf("uploadKey" to key))
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .addTag("torverel_upload")
                    .addTag("event:${journal.eventId}")
                    .addTag("upload:$key")
                    .addTag("session:$session")
                    .build()
                work.enqueue(request)
            }
        }
    }

    /** A link may point at one shared event; anything else is handled as an invite link. */
    fun receiveEventOrInviteLink(uri: Uri) {
        // sharedEventId gives null for links that are not event links.
        val eventId = sharedEventId(uri)
        if (eventId == null) {
            receiveInviteLink(uri)
            return
        }
        // Drops the previous link, its reads and its saved keys before storing the new id.
        dismissSharedEvent()
        // Saved so the link survives process recreation; the constructor restores it.
        savedState["sharedEventId"] = eventId
        mutable.update {
            it.copy(
                sharedEvent = SharedEventLink(eventId),
            )
        }
        // Before the session has been initialized the link stays pending.
        if (sessionInitializationStarted) resolveSharedEvent()
    }

    /** Reads the shared event once per event and reader unless forced. */
    fun resolveSharedEvent(force: Boolean = false, loadWall: Boolean = true) {
        val current = mutable.value
        val sharedEvent = current.sharedEvent ?: return
        // Returns without recording a reader while an action runs, while signed in with no meId
        // yet, or while the link waits for sign-in, so a later call can still read it.
        if (current.busy || current.signedIn && current.meId.isBlank() || sharedEvent.signIn && !current.signedIn)
            return
        // Includes meId so the same event is read again after sign-in or a switch of account.
        val reader = sharedEvent.id to current.meId
        if (!force && sharedEventReader == reader) return
        sharedEventReader = reader
        sharedEventRead?.cancel()
        sharedMediaRead?.cancel()
        sharedMediaViewerRead?.cancel()
        // Once the read starts the sign-in request is met, so the saved flag goes; the link is
        // rebuilt with only its id and filter, dropping data from any earlier read.
        savedState.remove<Boolean>("sharedEventSignIn")
        mutable.update {
            it.copy(
                sharedEvent = SharedEventLink(
                    sharedEvent.id,
                    filter = sharedEvent.filter,
                ),
            )
        }
        // Receives the snapshot taken before the guards, not a fresh one.
        sharedEventRead = viewModelScope.launch {
            resolveSharedEventBody(current, sharedEvent, loadWall)
        }
    }

    fun loadSharedMedia(filter: String, append: Boolean = false) {
        val sharedEvent = mutable.value.sharedEvent ?: return
        // Media needs the public event; appending also needs a cursor and no page already loading.
        if (sharedEvent.publicEvent == null || (append && (sharedEvent.loadingMedia || sharedEvent.cursor == null))) return
        // A fresh list invalidates the item open in the viewer.
        if (!append) closeSharedMediaViewer()
        sharedMediaRead?.cancel()
        val sharedEventId = sharedEvent.id
        // A fresh load clears media and cursor; an append keeps both until the next page arrives.
        updateSharedEvent(sharedEventId) { current ->
            current.copy(
                filter = filter,
                loadingMedia = true,
                mediaError = null,
                media = if (append) current.media else emptyList(),
                cursor = if (append) current.cursor else null,
            )
        }
        sharedMediaRead = viewModelScope.launch {
            try {
                // E.g. filter image while appending with cursor c1 gives type=image&cursor=c1;
                // filter all with no append gives an empty query and no question mark.
                val query = buildList {
                    if (filter != "all") add("type=$filter")
                    if (append) add("cursor=${Uri.encode(sharedEvent.cursor)}")
                }.joinToString("&")
                val page = io {
                    client.publicGet(
                        "/public/events/${sharedEvent.id}/media" + if (query.isEmpty()) "" else "?$query",
                    )
                }
                // media(true) marks each item ready and wall-visible regardless of its JSON
                // fields.
                val items = page.optJSONArray("items").media(true)
                // A blank, "null" or repeated cursor means there are no more pages
                val next = page.optString("nextCursor").takeIf {
                    // Also treats the text null as missing, which org.json's optString returns for
                    // a JSON null.
                    it.isNotBlank() && it != "null" && (!append || it != sharedEvent.cursor)
                }
                // Merged with what is already shown and deduplicated by id, keeping the earlier
                // copy; if the link switched to another event meanwhile, updateSharedEvent drops
                // the page.
                updateSharedEvent(sharedEventId) { current ->
                    val mergedMedia = (current.media + items).distinctBy(TorverelMedia::id)
                    current.copy(
                        loadingMedia = false,
                        media = mergedMedia,
                        cursor = next,
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation from a newer read or a dismissal propagates instead of showing an
                // error.
                throw error
            } catch (error: Exception) {
                // A 404 resets the link and reads the event again from scratch.
                if (error is ApiException && error.status == 404) {
                    refreshUnavailableSharedEvent(sharedEvent.id)
                    return@launch
                }
                updateSharedEvent(sharedEventId) { current ->
                    current.copy(
                        loadingMedia = false,
                        mediaError = readError(error),
                    )
                }
            }
        }
    }

    /**
     * Acts only on the link still open for eventId. Clearing the reader lets the forced resolve
     * below pass the duplicate check, and the wall is not reloaded.
     */
    internal fun refreshUnavailableSharedEvent(eventId: String) {
        val sharedEvent = mutable.value.sharedEvent ?: return
        if (sharedEvent.id != eventId) return
        sharedEventReader = null
        sharedMediaRead?.cancel()
        sharedMediaViewerRead?.cancel()
        // Reset the link to a bare one, keeping only the chosen filter, and read it again
        mutable.update {
            val current = it.sharedEvent?.takeIf { current -> current.id == eventId } ?: return@update it
            it.copy(
                sharedEvent = SharedEventLink(
                    id = eventId,
                    filter = current.filter,
                ),
            )
        }
        resolveSharedEvent(force = true, loadWall = false)
    }

    /**
     * Applies change only while the open link still has eventId; otherwise the state is returned
     * unchanged, so late results for a dismissed or replaced link are dropped.
     */
    private inline fun updateSharedEvent(
        eventId: String,
        change: (SharedEventLink) -> SharedEventLink,
    ) {
        mutable.update {
            val current = it.sharedEvent?.takeIf { event -> event.id == eventId } ?: return@update it
            it.copy(sharedEvent = change(current))
        }
    }

    fun openSharedMediaViewer(mediaId: String) {
        val sharedEvent = mutable.value.sharedEvent ?: return
        val publicEvent = sharedEvent.publicEvent ?: return
        // The viewer exists only for events with the photo-wall module.
        if (!publicEvent.moduleEnabled("photo-wall")) return
        // Falls back to the item already in the viewer, so reopening works after the list was
        // reset.
        val media = sharedEvent.media.firstOrNull { item -> item.id == mediaId }
            ?: sharedEvent.viewingMedia?.takeIf { item -> item.id == mediaId }
            ?: return
        sharedMediaViewerRead?.cancel()
        // The known item is shown at once with a loading flag, and openSharedMediaViewerLoad then
        // loads its details.
        updateSharedEvent(sharedEvent.id) { current ->
            current.copy(viewingMedia = media, viewingMediaLoading = true, viewingMediaError = null)
        }
        sharedMediaViewerRead = viewModelScope.launch {
            openSharedMediaViewerLoad(mediaId, sharedEvent)
        }
    }

    fun closeSharedMediaViewer() {
        // Cancelled even when no link is open; the state only changes if one is.
        sharedMediaViewerRead?.cancel()
        val eventId = mutable.value.sharedEvent?.id ?: return
        updateSharedEvent(eventId) { current ->
            current.copy(viewingMedia = null, viewingMediaLoading = false, viewingMediaError = null)
        }
    }

    /**
     * Marks the link as waiting for sign-in and saves the flag, so resolveSharedEvent holds the
     * read until signedIn becomes true, even after recreation.
     */
    fun signInForSharedEvent() {
        val sharedEvent = mutable.value.sharedEvent ?: return
        savedState["sharedEventSignIn"] = true
        updateSharedEvent(sharedEvent.id) { it.copy(signIn = true) }
    }

    fun dismissSharedEvent() {
        // Cancels all reads and forgets the reader, so opening the same link again reads it anew.
        sharedEventRead?.cancel()
        sharedMediaRead?.cancel()
        sharedMediaViewerRead?.cancel()
        sharedEventReader = null
        savedState.remove<String>("sharedEventId")
        savedState.remove<Boolean>("sharedEventSignIn")
        mutable.update {
            it.copy(sharedEvent = null)
        }
    }

    fun openSharedMemberEvent() {
        val member = mutable.value.sharedEvent?.memberEvent ?: return
        // Both checks come before dismissing, so a refused call leaves the shared view open.
        if (mutable.value.busy) return
        dismissSharedEvent()
        // Opens straight in the wall viewer when the event has the photo-wall module.
        openEvent(member, openWall = member.moduleEnabled("photo-wall"))
    }

    fun receiveInviteLink(uri: Uri) {
        // Only https links on the two accepted hosts whose path starts with /invite are handled;
        // any other link is ignored silently.
        if (uri.scheme != "https" || uri.host !in listOf("invite.example", "dev.invite.example") || uri.path.orEmpty().startsWith("/invite").not()) return
        // The invitation parameters travel in the fragment, parsed here as a query string.
        val fragment = uri.encodedFragment ?: return
        // Prepending a URL turns the fragment into a query string that getQueryParameter can
        // split; e.g. fragment token=T&role=event_manager gives token T and role event_manager.
        val parameters = Uri.parse("https://invite.example/?$fragment")
        val token = parameters.getQueryParameter("token") ?: return
        // Tokens shorter than 16 or longer than 256 characters are ignored.
        if (token.length !in 16..256) return
        dismissSharedEvent()
        // Makes any in-flight resolveInvitation result stale.
        invitationRequest += 1
        // The saved value and the state value are both raised by one from the same starting
        // revision.
        savedState["incomingInvitationRevision"] = mutable.value.incomingInvitationRevision + 1
        // Only one pending code exists at a time: a manager link clears the stored guest invite
        // and a guest link clears the stored manager invite.
        if (parameters.getQueryParameter("role") == "event_manager") {
            client.clearPendingInvite()
            client.savePendingManagerInvite(token)
            mutable.update { value -> value.copy(incomingInvitation = true, incomingInvitationRevision = value.incomingInvitationRevision + 1, invite = null, pendingCode = null, pendingManagerCode = token) }
        } else {
            client.clearPendingManagerInvite()
            client.savePendingInvite(token)
            mutable.update { value -> value.copy(incomingInvitation = true, incomingInvitationRevision = value.incomingInvitationRevision + 1, invite = null, pendingCode = token, pendingManagerCode = null) }
        }
    }

    /**
     * Order matters: the shared link is dismissed, the epoch raised so in-flight io results become
     * cancellations, reads and actions cancelled, the client cleared, and only then the state
     * reset to defaults.
     */
    fun logout() {
        dismissSharedEvent()
        authenticationEpoch += 1
        pendingInvitationAttempt = null
        savedState["incomingInvitationRevision"] = 0L
        cancelEventReads()
        actions.toList().forEach(Job::cancel)
        challenge = null
        pendingMedia.clear()
        client.logout()
        mutable.value = TorverelState()
        viewModelScope.launch {
            // first() takes one snapshot of the upload work; only unfinished work is cancelled,
            // and every file in the uploads folder is deleted afterwards.
            work.getWorkInfosByTagFlow("torverel_upload").first().filterNot { it.state.isFinished }.forEach { work.cancelWorkById(it.id) }
            File(getApplication<Application>().filesDir, "uploads").listFiles()?.forEach { it.delete() }
        }
    }

    fun clearError() { mutable.update { it.copy(error = null) } }
    fun refreshEvents() = act { refreshEventsInternal() }
    /**
     * All pages of /events replace the list; collection throws past 100 pages or on a repeated
     * cursor.
     */
    private suspend fun refreshEventsInternal() { val result = collection("/events"); mutable.update { it.copy(events = result.events()) } }

    fun openEvent(event: TorverelEvent, openWall: Boolean = false) {
        // Ignored while an action runs. cancelEventReads then makes every read of the previous
        // event stale before the new one is selected.
        if (mutable.value.busy) return
        cancelEventReads()
        mutable.update { value ->
            val section = when {
                // Managers land on the overview, every other role on the info section.
                event.role == "event_manager" -> "overview"
                else -> "info"
            }
            // Per-event lists are reset so nothing of the previous event shows while the new one
            // loads.
            value.copy(
                selected = event,
                eventSection = section,
                guestsLoaded = false,
                mediaLoaded = false,
                guests = emptyList(),
                media = emptyList(),
                mediaCursor = null,
                mediaFilter = "all",
                mediaSearch = "",
                viewingMedia = null,
                claimedRsvp = null,
                tableGuests = emptyList(),
            )
        }
        // Event info always loads; guests also load their claimed RSVP and, when the guest list is
        // enabled, the tables, while other roles load guest management.
        refreshEventInformation()
        if (event.role == "guest") {
            localRead("rsvp") { loadClaimedRsvpInternal(event.id) }
            if (event.extra.optBoolean("guestListEnabled")) localRead("tables") { loadGuestTablesInternal(event.id) }
        } else {
            loadGuestManagement()
        }
        if (openWall) navigateEventSection("wall-viewer")
    }

    fun navigateEventSection(section: String) {
        mutable.update { value ->
            val copy = value.copy(eventSection = section, error = null)
            // The media and wall-viewer sections share one list but query it differently (see
            // mediaPath), so switching between them, e.g. from media with mediaForWall false to
            // wall-viewer, empties the list and its filters; other moves keep it.
            if (section in listOf("media", "wall-viewer") && value.mediaForWall != (section == "wall-viewer")) copy.copy(mediaLoaded = false, mediaForWall = section == "wall-viewer", media = emptyList(), mediaCursor = null, mediaFilter = "all", mediaSearch = "", viewingMedia = null, ) else copy
        }
        // Each section starts the read it needs; media reloads only when not loaded, and an
        // unknown section only changes the visible section.
        when (section) { "manage" -> loadMembers(); "guests", "tables", "messages", "overview" -> { if (mutable.value.selected?.role == "event_manager") loadGuestManagement() }; "commerce" -> loadCommerce(); "ai" -> loadStylesAndJobs(); "media", "wall-viewer" -> if (!mutable.value.mediaLoaded) refreshMedia(); "content" -> loadModule("venues") }
    }

    fun createEvent(title: String, date: String, timezone: String, location: String, description: String, startTime: String = "", type: String = "other", theme: String = "sage", planId: String = "", modules: List<String>? = null) = act {
        // Only plans offered to the user can be requested.
        require(mutable.value.plans.any { it.id == planId }) { getApplication<Application>().getString(R.string.ex_choose_available_plan) }
        // The plan check above passes only when plans were loaded first (loadRequestPlans); the
        // basic fields are then checked locally before any request.
        validateEventBasics(getApplication(), title, date, timezone, startTime)
        // planId is sent only when not blank and modules only when not null.
        io { client.post("/events", JSONObject().put("title", title).put("date", date).put("timezone", timezone).put("location", location).put("description", description).put("startTime", startTime).put("type", type).put("theme", theme).also { payload -> if (planId.isNotBlank()) payload.put("planId", planId) }.also { payload -> if (modules != null) payload.put("modules", JSONArray(modules)) }) }
        mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_solicitud_enviada_para_aprobacion)) }
        refreshEventsInternal()
    }

    /**
     * Sections with their own read are retried directly; any other section is retried by
     * navigating to it again, which starts its read.
     */
    fun retryEventSection(section: String) { when (section) { "info" -> refreshEventInformation(); "tables" -> mutable.value.selected?.id?.let { id -> localRead("tables") { loadGuestTablesInternal(id) } }; "rsvp" -> mutable.value.selected?.id?.let { id -> localRead("rsvp") { loadClaimedRsvpInternal(id) } }; "media" -> refreshMedia(); "wall-viewer" -> refreshMedia(); else -> navigateEventSection(section) } }

    /**
     * Acknowledge and dismiss only hide the incoming-invitation banner.
     */
    fun acknowledgeIncomingInvitation() = dismissIncomingInvitation()
    fun dismissIncomingInvitation() { mutable.update { it.copy(incomingInvitation = false) } }
    fun openPendingInvitation(): Boolean = acceptIncomingInvitation()
    /**
     * Refused while an action runs, returning false; otherwise closes the open event and hides the
     * banner, returning true.
     */
    fun acceptIncomingInvitation(): Boolean {
        if (mutable.value.busy) return false
        closeEvent()
        mutable.update { state -> state.copy(incomingInvitation = false) }
        return true
    }

    /**
     * Also cancels running actions, not only reads, and clears section errors; the event list
     * stays.
     */
    fun closeEvent() {
        if (mutable.value.busy) return
        cancelEventReads()
        actions.toList().forEach { it.cancel() }
        mutable.update { state -> state.copy(sectionErrors = emptyMap(), selected = null, viewingMedia = null, mediaLoading = false) }
    }

    /**
     * Loads all plans; createEvent requires the chosen plan to be among them.
     */
    fun loadRequestPlans() = act { val plans = collection("/plans"); mutable.update { it.copy(plans = plans.plans(getApplication())) } }

    fun updateEvent(
        title: String,
        date: String,
        timezone: String,
        location: String,
        description: String,
        theme: String,
        aiMode: String,
        guestAiMax: Int,
        modules: List<String>,
        coverMediaId: String,
        startTime: String,
        extra: JSONObject,
    ) = act {
        // Local validation runs before the selected event is read, so invalid input fails without
        // a request.
        validateEventBasics(getApplication(), title, date, timezone, startTime)
        val current = requireNotNull(mutable.value.selected)
        val response = io {
            client.patch(
                "/events/${current.id}",
                JSONObject()
                    .put("title", title)
                    .put("date", date)
                    .put("timezone", timezone)
                    .put("location", location)
                    .put("description", description)
                    .put("theme", theme)
                    .put("aiCreditsMode", aiMode)
                    .put("guestAiMaxPerGuest", guestAiMax)
                    .put("modules", JSONArray(modules))
                    .put("coverMediaId", coverMediaId)
                    .put("startTime", startTime)
                    .apply {
                        // Keys of extra are written last, so a key in extra replaces the same
                        // field set above.
                        extra.keys().forEach { put(it, extra.get(it)) }
                    },
            )
        }
        // The role is kept from the selected event, since event() takes it as an argument.
        val updated = response.getJSONObject("event").event(current.role)
        mutable.update {
            it.copy(
                events = it.events.map { item -> if (item.id == updated.id) updated else item },
                selected = updated,
                notice = getApplication<Application>().getString(R.string.event_evento_actualizado),
            )
        }
    }

    fun changePublication(status: String) = act {
        val current = requireNotNull(mutable.value.selected)
        // Only draft and live can switch into each other; any other current or target status fails
        // with the message.
        require(
            current.status in listOf("draft", "live") &&
                status in listOf("draft", "live"),
        ) {
            getApplication<Application>().getString(R.string.event_el_evento_debe_estar_aprobado_antes_de_publicarlo)
        }
        val response = io {
            client.patch("/events/${current.id}", JSONObject().put("status", status))
        }
        val updated = response.getJSONObject("event").event(current.role)
        mutable.update {
            it.copy(
                events = it.events.map { item -> if (item.id == updated.id) updated else item },
                selected = updated,
                notice = getApplication<Application>().getString(
                    if (status == "live") R.string.event_evento_publicado_los_invitados_ya_pueden_acceder
                    else R.string.event_evento_pasado_a_borrador_el_acceso_de_invitados,
                ),
            )
        }
    }

    /**
     * Raises the counter so a running resolveInvitation discards its result, and drops the
     * resolved invitation.
     */
    fun invalidateResolvedInvitation() {
        invitationRequest += 1
        mutable.update {
            it.copy(
                invite = null,
                resolvedInvitationToken = null,
            )
        }
    }

    fun resolvedInvitationMatches(code: String): Boolean {
        val stored = mutable.value.resolvedInvitationToken ?: return false
        if (mutable.value.invite == null) return false
        // True only when an invitation is resolved and the input reduces to the same token; input
        // that accessTokenFromInput rejects gives false instead of throwing.
        return runCatching { accessTokenFromInput(getApplication(), code) }
            .getOrNull() == stored
    }

    private fun requireResolvedInvitationToken(code: String): String {
        // Actions that spend the token require the matching resolved invitation first.
        require(resolvedInvitationMatches(code)) {
            getApplication<Application>().getString(R.string.view_invitation)
        }
        return requireNotNull(mutable.value.resolvedInvitationToken)
    }

    /**
     * Not run through act: busy is not set, but the job is tracked in actions so logout and
     * closeEvent cancel it.
     */
    fun resolveInvitation(code: String) {
        if (mutable.value.busy) return
        // The new request number and the epoch are captured to check the result against later.
        invitationRequest += 1
        val request = invitationRequest
        val epoch = authenticationEpoch
        mutable.update { state ->
            state.copy(error = null, invite = null, resolvedInvitationToken = null)
        }
        // lateinit lets the completion handler refer to the job it belongs to.
        lateinit var task: Job
        task = viewModelScope.launch {
            try {
                val token = accessTokenFromInput(getApplication(), code)
                val invitation = io {
                    val data = JSONObject().put("token", token)
                    client.publicPost("/invitations/resolve", data)
                }
                // Drop the result if a newer request started or the session changed meanwhile.
                if (request != invitationRequest || epoch != authenticationEpoch) return@launch
                mutable.update {
                        it.copy(
                            invite = invitation,
                            resolvedInvitationToken = token
                        )
                    }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                // Errors of stale requests are dropped as well.
                if (request != invitationRequest || epoch != authenticationEpoch) return@launch
                mutable.update { it.copy(error = readError(error)) }
            }
        }
        actions.add(task)
        task.invokeOnCompletion { actions.remove(task) }
    }

    fun resolvePendingInvitation(code: String, revision: Long) {
        val current = mutable.value
        val attempt = code to revision
        // Auto-resolve runs only for the pending guest code of the current revision, while signed
        // in, idle and with no event open, and once per code and revision.
        if (current.busy || !current.signedIn || current.selected != null || current.pendingCode != code || current.incomingInvitationRevision != revision || pendingInvitationAttempt == attempt) return
        // Recorded before resolving, so repeated calls for the same pair do nothing even when
        // resolving fails.
        pendingInvitationAttempt = attempt
        // No request when the same code is already resolved.
        if (!resolvedInvitationMatches(code)) resolveInvitation(code)
    }

    fun rsvp(code: String, attending: String, plusOnes: Int, dietary: String, message: String, customFields: Map<String, String>? = null) {
        act {
            val resolvedToken = requireResolvedInvitationToken(code)
            val current = mutable.value
            val invite = requireNotNull(current.invite)
            val invitation = requireNotNull(invite.optJSONObject("invitation"))
            require(attending in listOf("YES", "NO", "MAYBE"))
            // plusOnes must lie in 0..maxPlusOnes; a missing maxPlusOnes reads as 0, which allows
            // only 0.
            val validPlusOnes = plusOnes in 0..invitation.optInt("maxPlusOnes")
            require(validPlusOnes) { getApplication<Application>().getString(R.string.event_no_se_pudo_completar_la_operacion) }
            val currentRsvp = invite.optJSONObject("rsvp")
            // Existing custom answers are reused when the caller passes null.
            val currentValues = currentRsvp?.optJSONObject("customFields")?.let { fields ->
                fields.keys()?.asSequence()?.associateWith { key -> fields.optString(key) }
            } ?: emptyMap()
            val effectiveCustomFields = customFields ?: currentValues
            // Custom answers are validated only for a YES answer.
            if (attending == "YES") validateRsvpAnswers(getApplication(), invite.optJSONArray("rsvpFields").modules("rsvp-fields"), effectiveCustomFields)
            io {
                // For NO or MAYBE the request sends 0 plus-ones and empty dietary restrictions,
                // whatever was passed.
                val data = JSONObject().put("token", resolvedToken).put("attending", attending).put("plusOnes", if (attending == "YES") plusOnes else 0).put("dietaryRestrictions", if (attending == "YES") dietary else "").put("message", message).put("customFields", JSONObject(effectiveCustomFields))
                client.publicPut("/invitations/rsvp", data)
            }
            mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_respuesta_guardada)) }
            // Resolves again from the code so the invite shows the saved answer.
            resolveInvitationInternal(code)
        }
    }

    /**
     * Checks only invitationRequest afterwards; an epoch change already makes io throw.
     */
    private suspend fun resolveInvitationInternal(code: String) {
        val request = invitationRequest
        val token = accessTokenFromInput(getApplication(), code)
        val data = io {
            val data = JSONObject().put("token", token)
            client.publicPost("/invitations/resolve", data)
        }
        if (request != invitationRequest) return
        mutable.update {
            it.copy(
                invite = data,
                resolvedInvitationToken = token
            )
        }
    }

    fun claim(code: String) {
        act {
            val token = requireResolvedInvitationToken(code)
            io { client.post("/invitations/claim", JSONObject().put("token", token)) }
            // The pending invite has been claimed, so the locally stored one is dropped.
            client.clearPendingInvite()
            mutable.update {
                it.copy(
                    notice = getApplication<Application>().getString(R.string.event_invitacion_anadida),
                )
            }
            refreshEventsInternal()
        }
    }

    fun createInvitation(
        name: String,
        maxPlusOnes: Int,
        table: String = "",
        contactPhone: String = "",
        initials: String = "",
        operationId: String? = null,
    ) {
        act {
            val eventId = requireNotNull(mutable.value.selected).id
            val body = io {
                val json = JSONObject()
                    .put("guestName", name)
                    .put("maxPlusOnes", maxPlusOnes)
                    .put("contactPhone", contactPhone)
                    .put("initials", initials)
                // The table number is sent trimmed and only when not blank.
                if (table.isNotBlank()) json.put("tableNumber", table.trim())
                client.post("/events/$eventId/invitations", json)
            }
            val token = body.getString("token")
            // The returned token is remembered by invitation id so shareInvitation can show the
            // link again later.
            mutable.update {
                it.copy(
                    issuedInvitationTokens = it.issuedInvitationTokens +
                        (body.getJSONObject("invitation").getString("id") to body.getString("token")),
                    issuedInvitationId = body.getJSONObject("invitation").getString("id"),
                    issuedTokenKind = "guest",
                    issuedToken = token,
                    notice = getApplication<Application>()
                        .getString(R.string.event_invitacion_creada_comparte_el_enlace_antes_de_salir),
                )
            }
            // Records an editor receipt only when the caller passed an operationId.
            editorConfirmed(operationId, EditorOperationKind.GUEST_CREATE, eventId, null, body, name)
            loadGuestManagementInternal(eventId)
        }
    }

    fun loadGuests() =
        act {
            val eventId = requireNotNull(mutable.value.selected).id
            // Reads a single page, unlike loadGuestManagementInternal, which follows every cursor.
            val body = io { client.get("/events/$eventId/guests") }
            mutable.update { it.copy(guests = body.optJSONArray("items").guests()) }
        }

    // Follows "nextCursor" across pages, rejecting repeated cursors and stopping after 100 pages.
    private suspend fun collection(path: String): JSONArray {
        val merged = JSONArray()
        var cursor: String? = null
        val seen = HashSet<String>()
        repeat(100) {
            val page =
                io {
                    // Adds the cursor with & when the path already has a query; e.g. path /plans
                    // and cursor a b give /plans?cursor=a%20b.
                    val query =
                        cursor.orEmpty().takeIf { value -> value.isNotBlank() }?.let { value ->
                            "${if (path.contains('?')) '&' else '?'}cursor=${Uri.encode(value)}"
                        }.orEmpty()
                    client.get("$path$query")
                }
            // Items of every page are appended in order into one array.
            repeat(page.optJSONArray("items")?.length() ?: 0) { index -> merged.put(page.optJSONArray("items")!!.get(index)) }
            val next = page.optString("nextCursor")
            // optString gives an empty string for a missing cursor, which ends the loop.
            if (next.isNullOrBlank()) return merged
            // A cursor seen before would loop forever, so it fails instead.
            require(seen.add(next)) {
                getApplication<Application>().getString(R.string.event_cursor_repetido_resumen_parcial)
            }
            cursor = next
        }
        // Reached only when page 100 still returned a new cursor.
        throw IllegalArgumentException(
            getApplication<Application>().getString(R.string.event_la_lista_es_demasiado_grande_exporta_los_datos),
        )
    }

    fun loadGuestManagement() =
        localRead("guests") {
            val eventId = requireNotNull(mutable.value.selected).id
            // Runs as the guests section, whose start in localRead sets guestsLoaded false until
            // this completes.
            loadGuestManagementInternal(eventId)
        }

    fun loadInvitations() {
        loadGuestManagement()
    }

    private suspend fun loadGuestManagementInternal(eventId: String) {
        // Guests and invitations are each fetched completely, one after the other.
        val guests = collection("/events/$eventId/guests")
        val invitations = collection("/events/$eventId/invitations")
        // Written only when the same event is still selected after both requests.
        if (mutable.value.selected?.id == eventId) {
            mutable.update {
                it.copy(
                    guests = guests.guests(),
                    invitations = invitations.invitations(),
                    guestsLoaded = true
                )
            }
        }
    }

    fun updateGuest(id: String, name: String, max: Int, table: String, attending: String, plusOnes: Int, dietary: String, message: String, customFields: Map<String, String>, contactPhone: String = "", initials: String = "", operationId: String? = null) = act {
        val eventId = requireNotNull(mutable.value.selected).id
        if (attending == "YES") {
            // Checked against the rsvp-fields section loaded with the event info, and only for
            // YES.
            validateRsvpAnswers(
                getApplication(),
                mutable.value.publicSections["rsvp-fields"].orEmpty(),
                customFields
            )
        }
        io {
            client.patch(
                "/events/$eventId/invitations/$id",
                JSONObject()
                    .put("guestName", name)
                    .put("maxPlusOnes", max)
                    .put("tableNumber", table)
                    .put("contactPhone", contactPhone)
                    .put("initials", initials)
            )
        }
        // A non-blank answer is saved as the RSVP; a blank one deletes the RSVP instead.
        if (attending.isNotBlank()) {
            io {
                client.patch(
                    "/events/$eventId/invitations/$id/rsvp",
                    JSONObject()
                        .put("attending", attending)
                        .put("plusOnes", plusOnes)
                        .put("dietaryRestrictions", dietary)
                        .put("message", message)
                        .put("customFields", JSONObject(customFields))
                )
            }
        }
        if (attending.isBlank()) io { client.delete("/events/$eventId/invitations/$id/rsvp") }
        // The receipt is recorded before the reload, so it is set even if the reload then fails.
        editorConfirmed(operationId, EditorOperationKind.GUEST_UPDATE, eventId, id)
        loadGuestManagementInternal(eventId)
        mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_invitado_actualizado)) }
    }

    fun assignTable(id: String, table: String, operationId: String) = act {
        val event = requireNotNull(mutable.value.selected)
        // Changes only the table number, trimmed.
        io { client.patch("/events/${event.id}/invitations/$id", JSONObject().put("tableNumber", table.trim())) }
        editorConfirmed(operationId, EditorOperationKind.TABLE_ASSIGN, event.id, id)
        loadInvitationsInternal(event.id)
    }

    fun refreshEventInformation() = localRead("info") {
        val selected = requireNotNull(mutable.value.selected)
        // The role is kept from the local selection.
        val current = io { client.get("/events/${selected.id}") }.getJSONObject("event").event(selected.role)
        mutable.update { it.copy(selected = current) }
        // Sections load for the event that was selected when this read started.
        val sections = eventSections(selected.id)
        mutable.update { it.copy(publicSections = sections) }
        // Guests only load the tables when the event has its guest list enabled.
        if (selected.role == "guest" && current.extra.optBoolean("guestListEnabled")) {
            // Tables load as their own section, with their own loading and error state.
            localRead("tables") { refreshEventInformationLoad(selected) }
        }
    }

    private suspend fun eventSections(eventId: String):
        Map<String, List<TorverelModule>> {
        val eventSnapshot = requireNotNull(mutable.value.selected)
        // E.g. a guest of an event with modules [rsvp] and modulesConfigured true gets only
        // rsvp-fields; with no modules and no configuration, all four kinds load.
        val kinds = listOf("venues", "details", "menus", "rsvp-fields")
            .filter { entity ->
                // Event managers get every section; everyone else only the sections enabled by the event's modules
                eventSnapshot.role == "event_manager" || when (entity) {
                    "venues" -> if (eventSnapshot.modules.isNotEmpty() || eventSnapshot.extra.optBoolean("modulesConfigured")) {
                        eventSnapshot.modules.any {
                            it in listOf("venues", "ceremony", "reception")
                        }
                    } else true
                    "rsvp-fields" -> eventSnapshot.modules.isEmpty() && !eventSnapshot.extra.optBoolean("modulesConfigured") || eventSnapshot.modules.contains("rsvp")
                    else -> eventSnapshot.modules.isEmpty() && !eventSnapshot.extra.optBoolean("modulesConfigured") || eventSnapshot.modules.contains(entity)
                }
            }
        val sections = LinkedHashMap<String, List<TorverelModule>>()
        for (entity in kinds) {
            try {
                // Each kind is fetched separately; one failing kind does not stop the others.
                sections[entity] = collection("/events/$eventId/$entity")
                    .let { response -> response.modules(entity) }
                mutable.update { current ->
                    current.copy(
                        sectionErrors = current.sectionErrors - entity
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val message = readError(error)
                // On failure the kind keeps what was loaded before, and its error is recorded both
                // per section and as the general error.
                sections[entity] = mutable.value.publicSections[entity].orEmpty()
                mutable.update { current ->
                    current.copy(
                        sectionErrors = current.sectionErrors + (entity to message),
                        error = message
                    )
                }
            }
        }
        // Kinds filtered out are absent from the map, not empty lists.
        return sections
    }

    internal suspend fun loadGuestTablesInternal(eventId: String) {
        collection("/events/$eventId/tables").let { rows ->
            val tables = (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                // displayName is preferred over name.
                TorverelTableGuest(
                    row.optString("displayName", row.optString("name")),
                    row.optString("tableNumber"),
                    row.optString("attending"),
                    row.optString("initials")
                )
            }
            // Discarded when another event is open by the time the list arrives.
            if (mutable.value.selected?.id == eventId) {
                mutable.update { current -> current.copy(tableGuests = tables) }
            }
        }
    }

    fun shareInvitation(id: String): Boolean {
        // Only tokens held in issuedInvitationTokens are known; for any other invitation this
        // returns false and changes nothing.
        val token = mutable.value.issuedInvitationTokens[id]
        if (token == null) return false
        mutable.update { current ->
            current.copy(
                issuedInvitationId = id,
                issuedTokenKind = "guest",
                issuedToken = token
            )
        }
        return true
    }

    fun reissueInvitation(id: String, confirmed: Boolean = false) {
        // Does nothing unless the caller confirmed.
        if (!confirmed) return
        act {
            val eventId = requireNotNull(mutable.value.selected).id
            val response = io {
                client.post("/events/$eventId/invitations/$id/reissue", JSONObject())
            }
            // The old message is removed because it carries the link that reissuing replaces.
            mutable.update { current ->
                current.copy(
                    issuedInvitationTokens = current.issuedInvitationTokens + (id to response.getString("token")),
                    invitationMessages = current.invitationMessages - id,
                    issuedInvitationId = id,
                    issuedTokenKind = "guest",
                    issuedToken = response.getString("token"),
                    notice = getApplication<Application>()
                        .getString(R.string.event_enlace_renovado_el_enlace_anterior_ya_no_funciona)
                )
            }
            loadGuestManagementInternal(eventId)
        }
    }

  // Stores the message template on the selected event and shows a confirmation message.
  fun saveMessageTemplate(template: String) = act {
    val event = requireNotNull(mutable.value.selected)
    // Templates longer than 2000 characters fail before any request.
    require(template.length <= 2000) {
      getApplication<Application>().getString(R.string.event_la_plantilla_supera_los_2000_caracteres)
    }
    val json = io {
      client.patch(
          "/events/${event.id}",
          JSONObject().put("messageTemplate", template),
      )
    }
    mutable.update {
      // The event from the response replaces the selection, keeping its role.
      it.copy(
          selected = json.getJSONObject("event").event(event.role),
          notice =
              getApplication<Application>()
                  .getString(R.string.event_plantilla_guardada_los_mensajes_preparados_conservan_su_texto),
      )
    }
  }

    // Builds the invitation messages for a list of invitation ids, reissuing invitation tokens where
    // needed, and records progress and errors in the view state.
    fun generateInvitationMessages(ids: List<String>, renewUnconfirmed: Boolean) = act {
        val snapshot = mutable.value
        val selected = requireNotNull(snapshot.selected)
        // Targets are the requested, not revoked invitations without a message; those with an
        // earlier error are only retried when renewUnconfirmed is set.
        val targets = snapshot.invitations
            .filter { !it.revoked && it.id in ids && (it.id !in snapshot.invitationMessages) && (renewUnconfirmed || it.id !in snapshot.messageErrors) }
        // Fails when nothing is left to prepare.
        require(targets.isNotEmpty()) { getApplication<Application>().getString(R.string.event_no_quedan_mensajes_sin_preparar_revisa_los_enlaces) }
        // A blank template on the event falls back to the default one.
        val template = selected.extra.optString("messageTemplate").ifBlank { defaultInvitationTemplate(getApplication()) }
        val next = snapshot.invitationMessages.toMutableMap()
        val errors = snapshot.messageErrors.toMutableMap()
        var attempted = 0
        // Invitations are processed strictly one after another, in chunks of 100, each publishing
        // its own progress.
        targets.chunked(100).forEach { chunk ->
        chunk.forEach { invitation ->
            try {
                // Marked before any request so an interrupted run is not retried automatically
                errors[invitation.id] = getApplication<Application>().getString(R.string.event_solicitud_iniciada_sin_recibo_confirmado_no_reintentar_automaticamente)
                mutable.update { it.copy(messageErrors = errors.toMap()) }
                // A known token is reused; otherwise the invitation is reissued, which only
                // happens when renewUnconfirmed allows it, and the new token is stored at once.
                val renewedToken = mutable.value.issuedInvitationTokens[invitation.id]
                    ?: run {
                        require(renewUnconfirmed) { getApplication<Application>().getString(R.string.event_no_se_pudo_completar_la_operacion) }
                        io { client.post("/events/${selected.id}/invitations/${invitation.id}/reissue", JSONObject()) }.getString("token")
                            .also { token -> mutable.update { it.copy(issuedInvitationTokens = it.issuedInvitationTokens + (invitation.id to token)) } }
                    }
                val link = invitationLink(renewedToken)
                // Placeholder keys are lowercase; each value is available under several names.
                val values = mutableMapOf(
                    "nombre" to invitation.name, "name" to invitation.name,
                    "evento" to selected.title, "event" to selected.title,
                    "fecha" to eventDateLabel(selected.date), "date" to eventDateLabel(selected.date),
                    "enlace" to link, "link" to link,
                    "hora" to selected.startTime, "time" to selected.startTime, "hour" to selected.startTime,
                    "lugar" to selected.location, "location" to selected.location, "venue" to selected.location,
                )
                // Venues are numbered by title order, e.g. venues Hall and Garden give location_1
                // Garden and location_2 Hall, with their start times under the matching time keys.
                val venues = snapshot.publicSections["venues"].orEmpty().sortedBy { it.title }
                values["locations"] = venues.map { it.title }.filter { it.isNotBlank() }.joinToString(", ")
                values["venues"] = values["locations"].orEmpty()
                venues.forEachIndexed { i, venue ->
                    listOf("lugar_", "location_", "venue_").forEach { prefix -> values[prefix + (i + 1)] = venue.title }
                    listOf("horario_lugar_", "location_time_", "venue_time_").forEach { prefix -> values[prefix + (i + 1)] = venue.startTime }
                }
                // Replaces {placeholder} with its value; unknown placeholders are left as written
                var message = "\\{([^}]+)\\}".toRegex().replace(template) { values[it.groupValues[1].trim().lowercase()] ?: it.value }
                // The link is appended after a blank line when the template did not include it.
                if (!message.contains(link)) message += "\n\n$link"
                // Success clears the provisional error set before the request.
                next[invitation.id] = message
                errors.remove(invitation.id)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The error keeps the exception text, or a fallback when there is none.
                errors[invitation.id] = getApplication<Application>().getString(R.string.event_value_1_s_la_renovacion_puede_haberse_aceptado_no, exception.message ?: getApplication<Application>().getString(R.string.event_sin_confirmacion))
            }
            // Progress is published only while the same event is open; the local maps keep growing
            // either way and feed the final notice.
            attempted++
            if (mutable.value.selected?.id == selected.id) {
                mutable.update { it.copy(
                    invitationMessages = next.toMap(), messageErrors = errors.toMap(),
                    messageProgress = getApplication<Application>().getString(R.string.event_value_1_s_2_s_revisadas_3_s_mensajes, attempted.toString(), targets.size.toString(), next.size.toString(), errors.size.toString())) }
            }
        }
        }
        // Counts prepared messages and remaining errors across all runs, since both maps started
        // from the earlier state.
        mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_value_1_s_mensajes_conservados_2_s_pendientes_de, next.size.toString(), errors.size.toString())) }
    }

    fun revokeInvitation(id: String) = act {
        val event = requireNotNull(mutable.value.selected)
        io {
            client.delete("/events/${event.id}/invitations/$id")
        }
        // Forgets the local token and message of the revoked invitation, and the shown link if it
        // was this invitation's.
        mutable.update {
            it.copy(
                issuedInvitationTokens = it.issuedInvitationTokens - id,
                invitationMessages = it.invitationMessages - id,
                issuedInvitationId = if (it.issuedInvitationId == id) null else it.issuedInvitationId,
                issuedToken = if (it.issuedInvitationId == id) null else it.issuedToken
            )
        }
        loadInvitationsInternal(event.id)
    }
    /**
     * Delegates to loadGuestManagementInternal, which reloads guests together with invitations.
     */
    private suspend fun loadInvitationsInternal(eventId: String) {
        loadGuestManagementInternal(eventId)
    }
    fun registerCompanion(
        invitationId: String,
        name: String,
        contactPhone: String = "",
        initials: String = "",
        operationId: String? = null
    ) = act {
        val event = requireNotNull(mutable.value.selected)
        val response = io {
            client.post(
                "/events/${event.id}/invitations/$invitationId/companions",
                JSONObject().put("guestName", name).also {
                    // Contact phone and initials are sent only by event managers.
                    if (event.role == "event_manager") {
                        it.put("contactPhone", contactPhone)
                        it.put("initials", initials)
                    }
                }
            )
        }
        // The companion gets its own invitation and token, which becomes the shown link.
        mutable.update {
            it.copy(
                issuedInvitationTokens = it.issuedInvitationTokens +
                    (response.getJSONObject("invitation").getString("id") to response.getString("token")),
                issuedInvitationId = response.getJSONObject("invitation").getString("id"),
                issuedTokenKind = "guest",
                issuedToken = response.getString("token")
            )
        }
        editorConfirmed(
            operationId,
            EditorOperationKind.COMPANION_CREATE,
            event.id,
            invitationId,
            response,
            name
        )
        // Managers reload the invitation list; guests reload their own RSVP.
        if (event.role == "event_manager") {
            loadInvitationsInternal(event.id)
        } else {
            loadClaimedRsvpInternal(event.id)
        }
    }
    /**
     * Parses the CSV into a preview without sending anything; a parse error becomes the error
     * message, with a fallback when it has none.
     */
    fun prepareGuestCsv(csv: String) = try {
        mutable.update {
            it.copy(
                error = null,
                guestCsvPreview = previewGuestCsv(getApplication<Application>(), csv),
                guestCsvImportAttempted = false
            )
        }
    } catch (error: Exception) {
        reportError(error.message ?: getApplication<Application>().getString(R.string.event_csv_invalido))
    }

    fun discardGuestCsv() {
        mutable.update { it.copy(guestCsvPreview = null, guestCsvImportAttempted = false) }
    }

    fun reviseGuestCsv(index: Int, values: List<String>?): Boolean {
        // Once a batch was sent, edits are refused so a retry sends the same rows.
        if (mutable.value.guestCsvImportAttempted) {
            reportError(getApplication<Application>().getString(R.string.event_el_lote_ya_se_envio_reintenta_el_mismo))
            return false
        }
        val current = mutable.value.guestCsvPreview ?: return false
        // Out-of-range indexes are ignored and return false.
        if (index !in current.rows.indices) return false
        val rows = current.rows.toMutableList()
        // null values delete the row; otherwise the row is replaced.
        if (values == null) rows.removeAt(index) else rows[index] = values
        // Removing the last row discards the whole preview.
        if (rows.isEmpty()) {
            discardGuestCsv()
            return true
        }
        return try {
            // Rebuilds the CSV from the header and rows with every cell quoted and CRLF line ends,
            // then parses it again; e.g. cell a"b becomes "a""b".
            val revised = previewGuestCsv(getApplication<Application>(), (listOf(current.columns) + rows)
                .joinToString("\r\n") { row -> row.joinToString(",", transform = ::reviseGuestCsvEscape) })
            mutable.update { it.copy(error = null, guestCsvPreview = revised) }
            true
        } catch (error: Exception) {
            reportError(error.message ?: getApplication<Application>().getString(R.string.event_revisa_la_fila))
            false
        }
    }

    fun confirmGuestCsv() {
        // Imports exactly the text the preview was built from.
        mutable.value.guestCsvPreview?.let { importGuests(it.csv) }
    }

    fun importGuests(csv: String) {
        act {
            val event = requireNotNull(mutable.value.selected)
            // The key is derived from user, event and CSV text.
            val key = client.guestImportKey(mutable.value.meId, event.id, csv)
            // Set before the request, so a failed request still blocks edits and a retry resends
            // the same batch.
            mutable.update { it.copy(guestCsvImportAttempted = true) }
            val response: JSONObject = io {
                client.post(
                    "/events/${event.id}/guests/import",
                    JSONObject().put("csv", csv).put("idempotencyKey", key)
                )
            }
            // A missing items array counts as no rows.
            val items = response.optJSONArray("items") ?: JSONArray()
            // Rows from an earlier import keep their token when the server omits it on replay
            val previous = mutable.value.guestImportRows.associateBy { it.row }
            val rows = (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                // CSV line numbers start at 2 because of the header row
                val row = item.optInt("row", index + 2)
                val invitation = item.optJSONObject("invitation")
                // A blank name falls back to the first cell of preview row row - 2, e.g. CSV row 2
                // is preview row 0.
                val name = invitation?.optString("guestName").orEmpty().ifBlank {
                    mutable.value.guestCsvPreview?.rows?.getOrNull(row - 2)?.firstOrNull().orEmpty()
                }
                // The invitation id falls back to a top-level invitationId.
                val invitationId = invitation?.optString("id").orEmpty().ifBlank { item.optString("invitationId") }
                TorverelImportRow(
                    row,
                    name,
                    invitationId,
                    item.optString("status"),
                    item.optString("error"),
                    item.optString("token").ifBlank { previous[row]?.token.orEmpty() }
                )
            }
            // Any status other than created or replayed counts as a failure.
            val failures = rows.count { it.status !in listOf("created", "replayed") }
            // The export quotes every cell, doubling inner quotes, and ends lines in CRLF.
            val export = "guestName,invitationId,token,status,error\r\n" + rows.joinToString("\r\n") { row ->
                listOf(row.name, row.invitationId, row.token, row.status, row.error)
                    .joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" }
            }
            // Tokens returned by the import are remembered for sharing; the preview is cleared
            // only when every row succeeded, otherwise it stays locked for a retry.
            mutable.update { state ->
                val application = getApplication<Application>()
                state.copy(
                    notice = if (failures == 0) {
                        application.getString(
                            R.string.event_value_1_s_invitados_importados_o_recuperados_guarda_los,
                            rows.size.toString()
                        )
                    } else {
                        application.getString(
                            R.string.event_value_1_s_invitados_importados_o_recuperados_2_s,
                            (rows.size - failures).toString(),
                            failures.toString()
                        )
                    },
                    issuedInvitationTokens = state.issuedInvitationTokens + rows
                        .filter { it.invitationId.isNotBlank() && it.token.isNotBlank() }
                        .associate { it.invitationId to it.token },
                    exportText = export,
                    guestCsvPreview = if (failures == 0) null else state.guestCsvPreview,
                    guestCsvImportAttempted = failures != 0,
                    guestImportRows = rows
                )
            }
            loadInvitationsInternal(event.id)
        }
    }

    fun exportGuests() {
        act {
            val event = requireNotNull(mutable.value.selected)
            val output = StringBuilder()
            var cursor: String? = null
            var pageIndex = 0
            // Pages are fetched until no cursor is returned, at most 100 of them
            do {
                // The first page is requested without a cursor.
                val query = cursor?.let { "?cursor=" + Uri.encode(it) }.orEmpty()
                val response: JSONObject = io { client.get("/events/${event.id}/guests/export$query") }
                var csv = response.getString("csv")
                // substringAfter returns the whole text when there is no CRLF, so a page without
                // one is appended unchanged.
                if (pageIndex != 0) {
                    // Later pages repeat the header line
                    csv = csv.substringAfter("\r\n")
                }
                output.append(csv)
                // An empty cursor ends the export.
                cursor = response.optString("nextCursor").ifBlank { null }
                pageIndex++
            } while (cursor != null && pageIndex < 100)
            // Fails rather than offering an export cut at 100 pages.
            check(cursor == null) {
                getApplication<Application>().getString(R.string.event_demasiadas_paginas_para_exportar_ahora)
            }
            mutable.update { it.copy(exportText = output.toString()) }
        }
    }

    /**
     * Writes the prepared export to the cache and shares it through the FileProvider,
     * granting the chosen target read access to the URI. Cached files older than a day
     * are removed first.
     */
    fun shareGuestCsv() = act {
        val csv = mutable.value.exportText
            ?: throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_prepara_primero_la_exportacion))
        val context = getApplication<Application>()
        val file = io {
            // Creates the folder if it is missing.
            val directory = File(context.cacheDir, "shared").also(File::mkdirs)
            directory.listFiles()?.forEach { old ->
                if (System.currentTimeMillis() - old.lastModified() > 86_400_000L) old.delete()
            }
            // A random name keeps shares from overwriting each other's files.
            val file = File(directory, "torverel-invitados-${UUID.randomUUID()}.csv")
            // Prefixed with a byte order mark so spreadsheet apps read the text as UTF-8.
            file.writeText("\uFEFF$csv", Charsets.UTF_8)
            file
        }
        val uri = FileProvider.getUriForFile(context, "app.torverel.dev.sharing", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/csv")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Setting ClipData lets the read grant reach the app picked in the chooser.
        send.clipData = ClipData.newRawUri(getApplication<Application>().getString(R.string.event_lista_de_invitados), uri)
        context.startActivity(
            Intent.createChooser(send, getApplication<Application>().getString(R.string.event_guardar_o_compartir_csv))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun loadMembers() = localRead("manage") {
        val id = requireNotNull(mutable.value.selected).id
        val response = collection("/events/$id/members")
        mutable.update { it.copy(members = response.members()) }
    }

    fun revokeMember(userId: String) = act {
        val id = requireNotNull(mutable.value.selected).id
        // The user id is URL-encoded in the path.
        io { client.delete("/events/$id/members/${Uri.encode(userId)}") }
        // Reloads the full member list after the removal.
        val response = collection("/events/$id/members")
        mutable.update { it.copy(members = response.members()) }
    }

    fun transferOwnership(userId: String) = act {
        val event = requireNotNull(mutable.value.selected)
        val updated = io {
            client.post("/events/${event.id}/ownership", JSONObject().put("userId", userId))
        }.getJSONObject("event").event(event.role)
        mutable.update {
            it.copy(
                events = it.events.map { item -> if (item.id == updated.id) updated else item },
                selected = updated,
                notice = getApplication<Application>().getString(R.string.event_titularidad_transferida),
            )
        }
    }

    fun inviteManager() = act {
        val id = requireNotNull(mutable.value.selected).id
        val response = io { client.post("/events/$id/manager-invitations", JSONObject()) }
        // Shows the new manager token; issuedInvitationId is left unchanged.
        mutable.update { it.copy(issuedTokenKind = "event_manager", issuedToken = response.getString("token")) }
    }

    fun claimManager(code: String) = act {
        // The input is reduced to a token by accessTokenFromInput before the request, and the
        // stored manager invite is dropped after it succeeds.
        io { client.post("/manager-invitations/claim", JSONObject().put("token", accessTokenFromInput(getApplication<Application>(), code))) }
        client.clearPendingManagerInvite()
        mutable.update {
            it.copy(
                pendingManagerCode = null,
                notice = getApplication<Application>().getString(R.string.event_ahora_organizas_el_evento),
            )
        }
        refreshEventsInternal()
    }

    /**
     * All kinds share the content section, so loading one kind cancels a running load of another.
     */
    fun loadModule(kind: String) = localRead("content") {
        val event = requireNotNull(mutable.value.selected)
        loadModuleInternal(event.id, kind)
    }

    private suspend fun loadModuleInternal(eventId: String, kind: String) {
        // Only the four known kinds are accepted.
        require(kind in listOf("venues", "details", "menus", "rsvp-fields"))
        val rows = collection("/events/$eventId/$kind").modules(kind)
        // Writes both the editor's modules and the publicSections used for section display and
        // RSVP validation.
        mutable.update { it.copy(modules = it.modules + (kind to rows), publicSections = it.publicSections + (kind to rows)) }
    }
    fun createModule(kind: String, title: String, detail: String) = act {
        val event = requireNotNull(mutable.value.selected)
        val body = moduleBody(kind, title, detail)
        io { client.post("/events/${event.id}/$kind", body) }
        loadModuleInternal(event.id, kind)
    }
    fun updateModule(kind: String, id: String, title: String, detail: String) = act {
        val event = requireNotNull(mutable.value.selected)
        // isUpdate keeps an update of an rsvp-fields entry from resetting its type and required
        // flag.
        io { client.patch("/events/${event.id}/$kind/$id", moduleBody(kind, title, detail, true)) }
        loadModuleInternal(event.id, kind)
    }
    /**
     * Creates the module when [id] is null, otherwise updates it, with the fields that
     * belong to its kind; then reloads that kind and shows a saved message.
     */
    fun saveModule(
        kind: String,
        id: String?,
        title: String,
        detail: String,
        mapUrl: String,
        startTime: String,
        endTime: String,
        items: List<String>,
        fieldType: String,
        required: Boolean,
        options: List<String>,
        order: Int,
        imageUrl: String = "",
        venueTitle: String = "",
        notes: String = "",
        imageMediaId: String = "",
        operationId: String? = null,
    ) = act {
        val eventId = requireNotNull(mutable.value.selected).id
        // For a new rsvp-fields entry, moduleBody writes type text and required false, and the
        // when below overwrites them with the given values; imageUrl is sent only when no
        // imageMediaId is set.
        val body = moduleBody(kind, title, detail).put("order", order).apply {
            if (kind != "rsvp-fields") {
                put("imageMediaId", imageMediaId).put("imageUrl", imageUrl.takeIf { imageMediaId.isBlank() }.orEmpty())
            }
            // A venue's name comes from moduleBody and its separate title from venueTitle.
            if (kind == "venues") put("title", venueTitle).put("notes", notes)
            when (kind) {
                "venues" -> put("mapUrl", mapUrl).put("startTime", startTime).put("endTime", endTime)
                "rsvp-fields" -> put("type", fieldType).put("required", required).put("options", JSONArray(options))
                "menus" -> put("items", JSONArray(items))
            }
        }
        io {
            // A null id creates the entry; any other id updates it.
            if (id == null) client.post("/events/$eventId/$kind", body)
            else client.patch("/events/$eventId/$kind/$id", body)
        }
        // The receipt target is kind and id, e.g. menus:m1, or menus: when creating.
        editorConfirmed(operationId, EditorOperationKind.CONTENT_SAVE, eventId, "$kind:${id.orEmpty()}")
        loadModuleInternal(eventId, kind)
        mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_informacion_guardada)) }
    }

    // Handlers that delete a module, reorder module entries, build a module's request body,
    // and load the commerce data for the selected event.
    /** Delete one module entry of the selected event and reload that module. */
    fun deleteModule(kind: String, id: String) = act {
        val event = requireNotNull(mutable.value.selected)
        io { client.delete("/events/${event.id}/$kind/$id") }
        loadModuleInternal(event.id, kind)
    }

    fun reorderContent(kind: String, orderedIds: List<String>) = act {
        val event = requireNotNull(mutable.value.selected)
        // orderedIds must be exactly the loaded ids of that kind, each once, and at most 10,000.
        require(kind in listOf("venues", "details", "menus", "rsvp-fields"))
        val current = mutable.value.modules[kind].orEmpty()
        require(orderedIds.size == current.size && orderedIds.toSet().size == orderedIds.size && orderedIds.toSet() == current.map { it.id }.toSet() && orderedIds.size <= 10_000)
        // Stop at the first failed update, but always reload the module from the server before reporting it.
        var firstFailure: Exception? = null
        try {
            orderedIds.forEachIndexed { index, id ->
                val module = current.first { it.id == id }
                // Only entries whose order changes are patched; e.g. loaded a(0), b(1), c(2) and
                // new order b, a, c patch b to 0 and a to 1, while c stays.
                if (module.order != index) io { client.patch("/events/${event.id}/$kind/$id", JSONObject().put("order", index)) }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // The first failure ends the loop; patches already sent stay applied.
            firstFailure = exception
        }
        var refresh: Exception? = null
        try {
            // Reloads even after a failure so the list shows what the server now holds.
            loadModuleInternal(event.id, kind)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            refresh = exception
        }
        // A reorder failure is reported in preference to a reload failure.
        val failure = firstFailure ?: refresh
        if (failure != null) throw failure
        mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_informacion_guardada)) }
    }

    /**
     * Maps the two generic text inputs onto the field names each kind uses; unknown kinds throw.
     */
    private fun moduleBody(kind: String, primary: String, secondary: String, isUpdate: Boolean = false): JSONObject =
        when (kind) {
            "details" -> JSONObject().put("title", primary).put("content", secondary)
            "venues" -> JSONObject().put("name", primary).put("address", secondary)
            "menus" -> JSONObject().put("title", primary).put("description", secondary)
            "rsvp-fields" -> JSONObject().put("label", primary).apply { if (!isUpdate) { put("type", "text"); put("required", false) } }
            else -> throw IllegalStateException(getApplication<Application>().getString(R.string.event_modulo_desconocido))
        }

    fun loadCommerce() = localRead("commerce") {
        // Six sequential requests for plans, packs, orders, support requests, the event and the AI
        // quota; all are applied together, and only when the event is still selected.
        val event = requireNotNull(mutable.value.selected)
        val plans = collection("/plans")
        val packs = collection("/packs")
        val ownerOrders = collection("/events/${event.id}/orders")
        val requests = collection("/events/${event.id}/requests")
        val detail = io { client.get("/events/${event.id}") }
        val quota = io { client.get("/events/${event.id}/ai/quota") }
        if (mutable.value.selected?.id == event.id) {
            mutable.update { it.copy(
                packs = packs.packs(getApplication()),
                plans = plans.plans(getApplication()),
                orders = ownerOrders.orders(getApplication()),
                supportRequests = requests.supportRequests(),
                selected = detail.getJSONObject("event").event(event.role),
                aiQuota = quota
            ) }
        }
    }

    // Sends support requests and order submissions for the selected event, then refreshes the state from the server.
    fun requestSupport(kind: String, message: String, requestedDate: String) = act {
        val eventId = requireNotNull(mutable.value.selected).id
        val valid = kind == "general" || kind == "date_change"
        // Only general and date_change are accepted, with a message that is not blank after
        // trimming.
        require(valid && message.trim().isNotEmpty()) { getApplication<Application>().getString(R.string.event_escribe_el_motivo_de_tu_solicitud) }
        val body = JSONObject().put("kind", kind).put("message", message.trim())
        // The requested date is sent only for a date change.
        if (kind == "date_change") body.put("requestedDate", requestedDate)
        io { client.post("/events/$eventId/requests", body) }
        // Reloads every request so the new one shows with its status.
        val requestsJson = collection("/events/$eventId/requests")
        val current = mutable.value.selected
        if (current?.id == eventId) mutable.update { state ->
            state.copy(notice = getApplication<Application>().getString(R.string.event_solicitud_enviada_puedes_consultar_aqui_la_respuesta_del), supportRequests = requestsJson.supportRequests())
        }
    }

    fun requestOrder(pack: TorverelPack, quantity: Int = 1) = submitOrder(pack.kind, pack.id, "", quantity)

    fun requestPlan(plan: TorverelPlan) = submitOrder("plan_upgrade", "", plan.id, 1)

    private fun submitOrder(kind: String, packId: String, planId: String, quantity: Int) = act {
        val snapshot = mutable.value
        val selected = requireNotNull(snapshot.selected)
        val pending = kind == "plan_upgrade" &&
            snapshot.orders.any { it.kind == "plan_upgrade" && it.status == "pending" }
        // Only one plan upgrade may be pending at a time.
        require(!pending) { getApplication<Application>().getString(R.string.ex_plan_request_pending) }
        // Quantity must be 1 to 100.
        require(quantity in 1..100) { getApplication<Application>().getString(R.string.event_la_cantidad_debe_estar_entre_1_y_100) }
        // Latest resolved order with the same parameters, so a repeated request gets a fresh idempotency key
        val retryBase = snapshot.orders
            .filter {
                // Matches orders of the same kind, pack, plan (any plan when blank) and quantity
                // that were approved or rejected; the one with the greatest resolvedAt string
                // becomes the base.
                it.kind == kind &&
                    it.packId == packId &&
                    (planId.isBlank() || it.planId == planId) &&
                    it.quantity == quantity &&
                    (it.status == "approved" || it.status == "rejected")
            }
            .maxByOrNull { it.resolvedAt }
            ?.id.orEmpty()
        // The key hashes user, event, kind, pack, plan, quantity and that base as a JSON array, so
        // an identical request repeated while the loaded orders are unchanged reuses the key,
        // while a newly resolved matching order yields a fresh one.
        val tuple = JSONArray(
            listOf(
                snapshot.meId,
                selected.id,
                kind,
                packId,
                planId,
                quantity,
                retryBase
            )
        ).toString()
        val digest = MessageDigest.getInstance("SHA-256").digest(tuple.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, written as 64 lowercase hex characters after the prefix.
        val key = "order-v1-" + digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        val body = JSONObject()
            .put("kind", kind)
            .put("quantity", quantity)
            .put("idempotencyKey", key)
        // A pack order sends packId; a plan upgrade, with a blank packId, sends planId.
        if (packId.isNotBlank()) body.put("packId", packId) else body.put("planId", planId)
        io { client.post("/events/${selected.id}/orders", body) }
        // Orders and the event are reloaded after the order is posted.
        val ordersJson = collection("/events/${selected.id}/orders")
        val detail = io { client.get("/events/${selected.id}") }
        mutable.update {
            it.copy(
                orders = ordersJson.orders(getApplication()),
                selected = detail.getJSONObject("event").event(selected.role),
                notice = getApplication<Application>().getString(R.string.event_solicitud_enviada_todavia_no_se_ha_realizado_ningun)
            )
        }
    }

    private suspend fun loadClaimedRsvpInternal(eventId: String) {
        val response =
            io { client.get("/events/$eventId/rsvp") }
        // The guest's RSVP and invitation both come from this response; either may be null.
        mutable.update { state ->
            state.copy(
                claimedRsvp = response.optJSONObject("rsvp"),
                claimedInvitation = response.optJSONObject("invitation")
            )
        }
    }

    fun putClaimedRsvp(
        attending: String,
        plusOnes: Int,
        dietary: String,
        message: String,
        customFields: Map<String, String>,
        operationId: String? = null
    ) = act {
        val event = requireNotNull(mutable.value.selected)

        // Requires the invitation loaded by the rsvp section read; maxPlusOnes is taken from it.
        val invitation =
            requireNotNull(mutable.value.claimedInvitation)
        require(attending in listOf("YES", "NO", "MAYBE"))
        require(
            plusOnes in 0..invitation.optInt("maxPlusOnes")
        ) { getApplication<Application>().getString(R.string.event_no_se_pudo_completar_la_operacion) }

        if (attending == "YES") {
            validateRsvpAnswers(
                getApplication(),
                mutable.value.publicSections["rsvp-fields"].orEmpty(),
                customFields
            )
        }

        val response = io {
            client.put(
                "/events/${event.id}/rsvp", JSONObject()
                    .put("attending", attending).put("plusOnes", plusOnes)
                    .put(
                        "dietaryRestrictions", dietary
                    ).put("message", message).put(
                        "customFields",
                        JSONObject(customFields)
                    )
            )
        }
        // The receipt target is the claimed invitation id.
        editorConfirmed(
            operationId,
            EditorOperationKind.RSVP_SAVE,
            event.id,
            invitation.getString("id")
        )

        mutable.update {
            it.copy(
                claimedRsvp = response.optJSONObject("rsvp"),
                notice = getApplication<Application>().getString(R.string.event_respuesta_guardada)
            )
        }
    }

    fun exportAccount() = act {
        val session = client.sessionId
        io { client.post("/account/export", JSONObject()) }
        // Skip reloading when the session changed while the export request ran.
        if (client.sessionId != session) return@act
        // Starts from the first page with an empty back stack.
        loadAccountExportInternal(mediaCursor = null, previousMediaCursors = emptyList())
    }

    fun refreshAccountExport() = act {
        val state = mutable.value
        loadAccountExportInternal(state.accountMediaCursor, state.accountPreviousMediaCursors)
    }

    fun nextAccountExportPage() = act {
        val state = mutable.value
        val next = state.accountNextMediaCursor ?: return@act
        // Pushes the current cursor, an empty string standing for the first page, and keeps the
        // last 20; e.g. from the first page the stack becomes one empty entry.
        loadAccountExportInternal(
            next,
            (state.accountPreviousMediaCursors + state.accountMediaCursor.orEmpty()).takeLast(20)
        )
    }

    fun previousAccountExportPage() = act {
        val state = mutable.value
        if (state.accountPreviousMediaCursors.isEmpty()) return@act
        // Pops the last cursor; an empty entry goes back to the first page with a null cursor.
        loadAccountExportInternal(
            state.accountPreviousMediaCursors.last().ifEmpty { null },
            state.accountPreviousMediaCursors.dropLast(1)
        )
    }

    private suspend fun loadAccountExportInternal(mediaCursor: String?, previousMediaCursors: List<String>) {
        val session = client.sessionId
        val response = io { client.get("/account/export${mediaCursor?.let { "?mediaCursor=${Uri.encode(it)}" }.orEmpty()}") }
        // Drop the response if the session changed while the request was running.
        if (session == null || client.sessionId != session) return
        // At most 30 originals are kept, and only items with both a media id and a download URL.
        val accountOriginals = response.optJSONArray("mediaDownloads")?.let { arr ->
            (0 until minOf(arr.length(), 30)).mapNotNull { index ->
                val item = arr.optJSONObject(index) ?: return@mapNotNull null
                val mediaId = item.optString("mediaId")
                val downloadUrl = item.optString("downloadUrl")
                if (mediaId.isNotBlank() && downloadUrl.isNotBlank()) AccountOriginal(mediaId, item.optString("fileName"), item.optString("mimeType"), downloadUrl) else null
            }
        }.orEmpty()
        mutable.update {
            // A blank download URL or next cursor becomes null.
            it.copy(
                accountExportStatus = response.optString("status"),
                accountExportUrl = response.optString("downloadUrl").ifBlank { null },
                accountOriginals = accountOriginals,
                accountMediaCursor = mediaCursor,
                accountNextMediaCursor = response.optString("nextMediaCursor").ifBlank { null },
                accountPreviousMediaCursors = previousMediaCursors,
            )
        }
    }

    fun requestAccountDeletion() = act {
        io { client.delete("/me") }
        // logout cancels this running action too, but cancellation only takes effect at the next
        // suspension point, so the assignment below still runs and leaves a fresh state holding
        // the notice.
        logout()
        mutable.value = TorverelState(
            notice = getApplication<Application>().getString(R.string.event_solicitud_de_baja_registrada),
        )
    }

    fun refreshMedia() = localRead("media") {
        // Without an open event nothing is requested.
        mutable.value.selected?.id?.let { refreshMediaInternal(it) }
    }

    suspend fun refreshVisibleMedia(eventId: String) {
        val visibleEvent = mutable.value.selected
        // Runs only for the open event in a media section, when neither a media load nor an action
        // is running.
        if (visibleEvent?.id != eventId || mutable.value.eventSection !in listOf("media", "wall-viewer") || mutable.value.mediaLoading || mutable.value.busy) return
        val accessEpoch = authenticationEpoch
        val selection = eventRequest
        mutable.update { it.copy(mediaLoading = true, error = null) }
        try {
            // Skips the summary refresh.
            refreshMediaInternal(eventId, updateSummary = false)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Only report the failure if the user is still on the same session and event.
            if (accessEpoch == authenticationEpoch && selection == eventRequest) {
                // signedIn is refreshed from the client along with the error.
                mutable.update { it.copy(signedIn = client.signedIn, error = readError(exception)) }
            }
        } finally {
            // Clears the loading flag only for the same session and event.
            if (accessEpoch == authenticationEpoch && selection == eventRequest) {
                mutable.update { it.copy(mediaLoading = false) }
            }
        }
    }

    private suspend fun refreshMediaInternal(eventId: String, updateSummary: Boolean = true) {
        val snapshot = mutable.value
        if (snapshot.selected?.id != eventId) return
        val request = ++mediaRequest
        val epoch = authenticationEpoch
        val currentLoaded = snapshot.media
        // Reloads at least as many items as are shown, and never fewer than 30, so a refresh does
        // not shrink a long list.
        val requestedLimit = currentLoaded.size.coerceAtLeast(30)
        // The last shown item must reappear before paging stops; e.g. with 45 items ending at m45,
        // pages load until at least 45 items include m45, or 100 pages are read.
        val firstTarget = currentLoaded.lastOrNull()?.id
        val loaded = mutableListOf<TorverelMedia>()
        var cursor: String? = null
        var pages = 0
        val seen = linkedSetOf<String>()
        var gapWarning = ""
        var page: JSONObject = io { client.get(mediaPath(eventId, snapshot, cursor)) }
        while (true) {
            loaded += page.optJSONArray("items").media()
            cursor = page.optString("nextCursor").ifBlank { null }
            pages += 1
            // A repeated cursor stops paging with a warning instead of looping.
            if (cursor != null && !seen.add(cursor)) {
                cursor = null
                gapWarning = getApplication<Application>().getString(R.string.event_paginacion_interrumpida_por_un_cursor_repetido_la_lista)
                break
            }
            if (cursor == null) break
            if (!((loaded.size >= requestedLimit) && (firstTarget == null || loaded.any { it.id == firstTarget })) && pages < 100) {
                page = io { client.get(mediaPath(eventId, snapshot, cursor)) }
            } else break
        }
        // Reaching 100 pages with more left is reported too.
        if (cursor != null && pages == 100) gapWarning = getApplication<Application>().getString(R.string.event_consulta_limitada_a_100_paginas_carga_mas_para)
        // When paging stopped early without reaching the old last item, the old list is kept and
        // only the note is shown.
        val preserveAfterFailure = gapWarning.isNotBlank() && firstTarget != null && loaded.none { it.id == firstTarget }
        // Written only for the newest media request, same epoch, same event and same user.
        if (request == mediaRequest && epoch == authenticationEpoch && mutable.value.selected?.id == eventId && mutable.value.meId == snapshot.meId) mutable.update {
            if (preserveAfterFailure) it.copy(mediaPagingNote = getApplication<Application>().getString(R.string.event_value_1_s_se_conservan_los_recuerdos_anteriores_para, gapWarning)) else it.copy(
                media = loaded.distinctBy { moment -> moment.id },
                mediaCursor = cursor,
                mediaPagingNote = gapWarning,
                mediaSeenCursors = seen.toSet(),
                mediaError = null,
                mediaLoaded = true
            )
        }
        // Refresh the summary only when asked and while this request is still the latest one.
        if (updateSummary && request == mediaRequest) refreshMediaSummaryInternal(eventId)
    }

    fun moreMedia() = localRead("media") {
        val snapshot = mutable.value
        val event = requireNotNull(snapshot.selected)
        // Without a cursor there is nothing more to load.
        var cursor = snapshot.mediaCursor ?: return@localRead
        val request = ++mediaRequest
        val loaded = mutableListOf<TorverelMedia>()
        // Cursors of earlier pages count as seen, so a cursor returned again stops paging.
        val seen = snapshot.mediaSeenCursors.toMutableSet().also { it += cursor }
        var nextCursor: String? = null
        var pages = 0
        var gapWarning = ""
        var page: JSONObject = io { client.get(mediaPath(event.id, snapshot, cursor)) }
        while (true) {
            loaded += page.optJSONArray("items").media()
            nextCursor = page.optString("nextCursor").ifBlank { null }
            pages += 1
            if (nextCursor != null && !seen.add(nextCursor)) {
                nextCursor = null
                gapWarning = getApplication<Application>().getString(R.string.event_paginacion_interrumpida_por_un_cursor_repetido_la_lista)
                break
            }
            // The cursor advances only while the server returns one, so the next request continues
            // from the latest page.
            if (nextCursor != null) cursor = nextCursor
            // Stops at the first page that yields items; empty pages, such as pages a search
            // filters out, are skipped up to 100 pages.
            if (nextCursor == null || loaded.isNotEmpty() || pages >= 100) break
            page = io { client.get(mediaPath(event.id, snapshot, cursor)) }
        }
        if (nextCursor != null && pages == 100) gapWarning = getApplication<Application>().getString(R.string.event_todavia_no_hay_coincidencias_en_estas_100_paginas)
        // Items are appended to the current list and deduplicated by id.
        if (request == mediaRequest && mutable.value.selected?.id == event.id && mutable.value.meId == snapshot.meId) mutable.update {
            it.copy(media = (it.media + loaded).distinctBy { value -> value.id }, mediaCursor = nextCursor, mediaPagingNote = gapWarning, mediaSeenCursors = seen.toSet(), mediaError = null)
        }
    }

    /**
     * E.g. a manager outside the wall with filter image, search a b and cursor c gets
     * /events/E/media?status=all&type=image&search=a%20b&cursor=c.
     */
    private fun mediaPath(eventId: String, snapshot: TorverelState, cursor: String? = null): String {
        val params = mutableListOf<String>()
        // Managers outside the wall view also filter by upload status; unknown filters fall back to "all".
        if (snapshot.selected?.role == "event_manager" && !snapshot.mediaForWall) {
            params += "status=" + when (snapshot.mediaFilter) {
                "pending_upload", "processing", "rejected", "failed", "archived" -> snapshot.mediaFilter
                else -> "all"
            }
        }
        // Only the three type filters become a type parameter; status filters are handled above.
        if (snapshot.mediaFilter in listOf("image", "video", "ai")) {
            params += "type=${snapshot.mediaFilter}"
        }
        if (snapshot.mediaSearch.isNotBlank()) {
            params += "search=" + Uri.encode(snapshot.mediaSearch)
        }
        cursor?.let { params += "cursor=" + Uri.encode(it) }
        return "/events/$eventId/media" + params.takeIf { it.isNotEmpty() }?.joinToString("&", prefix = "?").orEmpty()
    }

    fun filterMedia(filter: String, search: String) = localRead("media") {
        val event = requireNotNull(mutable.value.selected)
        // Status filters are only allowed for event managers; searches over 180 characters are
        // refused.
        require(filter in listOf("all", "image", "video", "ai") || event.role == "event_manager" && filter in listOf("pending_upload", "processing", "rejected", "failed", "archived"))
        require(search.length <= 180)
        // The list is emptied first, so refreshMediaInternal targets 30 items with no old item to
        // find, and it starts without a cursor whatever mediaCursor holds.
        mutable.update {
            it.copy(
                mediaLoaded = false,
                media = emptyList(),
                mediaFilter = filter,
                mediaSearch = search.trim(),
                mediaCursor = "",
                viewingMedia = null
            )
        }
        refreshMediaInternal(event.id, false)
    }

    fun refreshMediaSummary() = localRead("summary") {
        val eventId = mutable.value.selected?.id ?: return@localRead
        refreshMediaSummaryInternal(eventId)
    }

    fun loadImageCatalog(search: String = "") {
        // Searches over 180 characters and calls without an open event are ignored.
        if (search.length > 180) return
        if (mutable.value.selected == null) return
        val requestedSearch = search.trim()
        // Makes the result of any running catalog query stale.
        imageCatalogRequest++
        mutable.update {
            // Selected images stay in the catalog while it reloads.
            it.copy(
                imageCatalog = it.imageCatalogSelections.values.toList(),
                imageCatalogCursor = null,
                imageCatalogLoading = false,
                imageCatalogLoaded = false,
                imageCatalogSearch = requestedSearch,
                imageCatalogError = null
            )
        }
        queryImageCatalog(false)
    }

    fun moreImageCatalog() {
        // Only when a cursor exists and no query is running.
        if (!mutable.value.imageCatalogLoading && mutable.value.imageCatalogCursor != null) queryImageCatalog(true)
    }

    /**
     * Loads the ready images of the selected event into the catalog. Pages without matches are
     * skipped until one has images or 100 pages were read; a repeated cursor ends the listing.
     */
    private fun queryImageCatalog(append: Boolean) = localRead("catalog") {
        val eventSnapshot = mutable.value
        val event = requireNotNull(eventSnapshot.selected)
        val eventId = event.id
        val request = ++imageCatalogRequest
        mutable.update { it.copy(imageCatalogLoading = true, imageCatalogError = null) }
        try {
            // A fresh load starts without a cursor or seen cursors; an append continues from both.
            var cursor = if (append) eventSnapshot.imageCatalogCursor else null
            val seenCursors = if (append) eventSnapshot.imageCatalogSeenCursors.toMutableSet() else mutableSetOf<String>()
            cursor?.let { seenCursors.add(it) }
            val items = mutableListOf<TorverelMedia>(); var pages = 0; var note = ""; var chronologyComplete = false
            // The search is URL-encoded once and reused for every page.
            val encodedSearch = eventSnapshot.imageCatalogSearch.takeIf { it.isNotBlank() }?.let { "&search=${Uri.encode(it)}" }.orEmpty()
            while (true) {
                val cursorPart = cursor?.let { "&cursor=${Uri.encode(it)}" }.orEmpty()
                val query = "?status=ready&type=image$encodedSearch$cursorPart"
                val response = io { client.get("/events/$eventId/media$query") }
                // Only ready images are kept, whatever else the server returns.
                items += response.optJSONArray("items").media().filter { it.type == "image" && it.status == "ready" }
                cursor = response.optString("nextCursor").takeUnless { it.isBlank() }
                pages += 1
                // Complete only on the last page, and only if the server does not report
                // otherwise; a missing flag counts as true.
                chronologyComplete = cursor == null && response.optBoolean("chronologyComplete", true)
                val next = cursor
                // A repeated cursor ends paging and marks the result incomplete.
                if (next != null && !seenCursors.add(next)) {
                    cursor = null
                    chronologyComplete = false
                    note = getApplication<Application>().getString(R.string.event_cursor_repetido_resumen_parcial)
                } else if (next != null && items.isEmpty() && pages < 100) {
                    // Empty pages are skipped while pages remain, up to 100.
                    continue
                }
                // A cursor left with no items means 100 empty pages were read.
                if (cursor != null && items.isEmpty()) {
                    note = getApplication<Application>().getString(R.string.event_todavia_no_hay_coincidencias_en_estas_100_paginas)
                }
                // With no other note, an incomplete final page gets the partial-summary note.
                if (!chronologyComplete && cursor == null && note.isBlank()) {
                    note = getApplication<Application>().getString(R.string.event_el_servidor_indica_un_resumen_parcial)
                }
                if (request == imageCatalogRequest) {
                    // An append keeps the current catalog; the selections are always added, and
                    // duplicates keep their first copy.
                    mutable.update { current ->
                        val catalog = ((if (append) current.imageCatalog else emptyList()) + items + current.imageCatalogSelections.values)
                            .distinctBy { it.id }
                        current.copy(
                            imageCatalog = catalog,
                            imageCatalogCursor = cursor,
                            imageCatalogLoaded = true,
                            imageCatalogComplete = chronologyComplete,
                            imageCatalogNote = note,
                            imageCatalogSeenCursors = seenCursors.toSet(),
                        )
                    }
                }
                // The loop body ends here every time except through the continue above.
                break
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (request == imageCatalogRequest) mutable.update { it.copy(imageCatalogError = readError(error)) }
        } finally {
            // Only the newest query clears the loading flag.
            if (request == imageCatalogRequest) mutable.update { it.copy(imageCatalogLoading = false) }
        }
    }

    // Selects a catalog image by id. When the image is not in the catalog yet, it is
    // fetched for the selected event and added to the catalog if it is a ready image.
    fun ensureCatalogImage(id: String) {
        if (id.isBlank()) {
            return
        }
        // An image already in the catalog is selected without a request.
        val media = mutable.value.imageCatalog.firstOrNull { it.id == id }
        if (media != null) {
            mutable.update { current ->
                current.copy(imageCatalogSelections = current.imageCatalogSelections + (id to media))
            }
            return
        }
        // Each id gets its own section, so looking up several images does not cancel earlier
        // lookups.
        localRead("catalog-selection:$id") {
            val eventId = requireNotNull(mutable.value.selected).id
            val response = io { client.get("/events/$eventId/media/$id") }
            // Wraps the single object in an array to reuse the media mapper.
            val row = JSONArray().put(response.getJSONObject("media")).media().first()
            // Media that is not a ready image is not selected.
            if (row.type == "image" && row.status == "ready") {
                mutable.update { current ->
                    current.copy(
                        imageCatalog = (current.imageCatalog + row).distinctBy { it.id },
                        imageCatalogSelections = current.imageCatalogSelections + (id to row)
                    )
                }
            }
        }
    }

    fun ensureImageCatalogSelection(id: String) {
        // Alias of ensureCatalogImage.
        ensureCatalogImage(id)
    }

    // Loads the media summary of an event page by page, merges the counts and owners,
    // and publishes the result to the state flow.
    private suspend fun refreshMediaSummaryInternal(eventId: String) {
        val before = mutable.value
        // Needs the open event and a loaded profile.
        if (before.selected?.id != eventId || before.meId.isBlank()) return
        summaryRequest += 1
        val request = summaryRequest
        val epoch = authenticationEpoch
        // The client's generation is captured too, so a token change during paging discards the
        // result.
        val clientGeneration = client.generation()
        val counts = mutableMapOf<String, Long>()
        val ownerCounts = mutableMapOf<String, Long>()
        var own = 0L
        var cursor: String? = null
        var pages = 0
        var complete = false
        var error = ""
        val seenCursors = mutableSetOf<String>()
        try {
            do {
                val data = io {
                    client.mediaSummary(eventId, cursor)
                }
                // Refuses pages whose count scope, basis or AI inclusion differ from what the
                // summing below assumes.
                if (data.optString("countScope") != "page" ||
                    data.optString("basis") != "ready_media" ||
                    !data.optBoolean("aiIncludedInImages")) {
                    throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_resumen_de_medios_incompatible))
                }
                // All nine counts must be present, since getLong throws otherwise, and
                // non-negative.
                val parsedCounts = data.getJSONObject("counts").let { source ->
                    listOf("total", "image", "video", "ai", "pending_upload", "processing", "rejected", "failed", "archived")
                        .associateWith { key ->
                            source.getLong(key).also { value -> require(value >= 0) }
                        }
                }
                val parsedOwn = data.getLong("ownCount").also { require(it >= 0) }
                // Per-owner counts are read only for managers.
                val parsedOwnerCounts = if (before.selected?.role != "event_manager") emptyMap()
                    else data.getJSONObject("ownerCounts").let { source ->
                        source.keys().asSequence().associateWith { key ->
                            source.getLong(key).also { item -> require(item >= 0) }
                        }
                    }
                // Counts are summed over pages; e.g. image 3 on page one and 2 on page two give 5.
                parsedCounts.forEach { (key, value) -> counts[key] = counts.getOrDefault(key, 0L) + value }
                parsedOwnerCounts.forEach { (id, count) -> ownerCounts[id] = ownerCounts.getOrDefault(id, 0L) + count }
                own += parsedOwn
                pages += 1
                cursor = data.optString("nextCursor").takeIf { it.isNotBlank() }
                if (cursor != null && !seenCursors.add(cursor)) {
                    error = getApplication<Application>().getString(R.string.event_cursor_repetido_resumen_parcial)
                    break
                }
                // Complete only on the final page and only when the server says so.
                complete = cursor == null && data.optBoolean("complete")
            } while (cursor != null && pages < 100)
            // Without a specific error, an incomplete result says whether the 100-page limit or
            // the server caused it.
            if (!complete && error.isBlank()) error = if (pages == 100) {
                getApplication<Application>().getString(R.string.event_limite_de_100_paginas_resumen_parcial)
            } else {
                getApplication<Application>().getString(R.string.event_el_servidor_indica_un_resumen_parcial)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exposed: Exception) {
            // Any failure keeps the counts gathered so far and publishes them with the message.
            error =
                getApplication<Application>().getString(
                    R.string.event_resumen_parcial_1_s,
                    exposed.message
                        ?: getApplication<Application>().getString(R.string.event_no_se_pudo_consultar),
                )
        }
        val current = mutable.value
        // Dropped if a newer summary started or the epoch, client generation, event or user
        // changed.
        if (request != summaryRequest || epoch != authenticationEpoch ||
            clientGeneration != client.generation() ||
            current.selected?.id != eventId || current.meId != before.meId) return
        mutable.update {
            it.copy(mediaSummary = TorverelMediaSummary(counts.toMap(), own, ownerCounts.toMap(), complete, pages, error))
        }
    }

    fun moderate(mediaId: String, visible: Boolean) {
        act {
            val event = requireNotNull(mutable.value.selected)
            io {
                client.patch("/events/${event.id}/media/$mediaId", JSONObject().put("wallVisible", visible))
            }
            // Called inside the action, so with busy set localRead defers this reload until the
            // action ends.
            refreshMedia()
            if (mutable.value.imageCatalogLoaded) {
                loadImageCatalog(mutable.value.imageCatalogSearch)
            }
        }
    }

    fun moderateStatus(mediaId: String, status: String) {
        act {
            val eventId = requireNotNull(mutable.value.selected).id
            io {
                // Only ready media stays visible on the wall.
                client.patch(
                    "/events/$eventId/media/$mediaId",
                    JSONObject().put("status", status).put("wallVisible", status == "ready"),
                )
            }
            // Media that is no longer ready leaves the image catalog and its selection.
            if (status != "ready") {
                mutable.update { state ->
                    state.copy(
                        imageCatalog = state.imageCatalog.filter { it.id != mediaId },
                        imageCatalogSelections = state.imageCatalogSelections - mediaId,
                    )
                }
            }
            refreshMedia()
            if (mutable.value.imageCatalogLoaded) {
                loadImageCatalog(mutable.value.imageCatalogSearch)
            }
        }
    }

    fun inspectJob(job: TorverelJob) {
        act {
            // Both media items are loaded from the open event.
            val eventId = requireNotNull(mutable.value.selected).id

            // Loads one media item of the selected event; a missing or blank id yields null.
            suspend fun media(id: String?): TorverelMedia? {
                // A blank or missing id is skipped without a request.
                if (id.isNullOrBlank()) return null
                val response = io { client.get("/events/$eventId/media/$id") }
                return JSONArray().put(response.getJSONObject("media")).media().firstOrNull()
            }

            val source = media(job.sourceMediaId)
            val result = media(job.resultMediaId)
            // The comparison needs both items; if either is missing it is cleared.
            mutable.update { it.copy(comparison = source?.let { s -> result?.let { s to it } }) }
        }
    }

    fun shareMedia(media:TorverelMedia){
        act{
            val eventId=requireNotNull(mutable.value.selected).id
            // Fetches a fresh copy, whose URLs are used for the download.
            val candidate=JSONArray().put(io{client.get("/events/$eventId/media/${media.id}")}.getJSONObject("media")).media().first()
            // The download URL is preferred, then the display URL; with neither, the action fails
            // with a message.
            val url=candidate.downloadUrl?:candidate.url?:error(getApplication<Application>().getString(R.string.event_el_archivo_todavia_no_esta_disponible))
            val context=getApplication<Application>()
            // Downloads the media into the "shared" cache directory, dropping cached files older than a day.
            val uri=io{
                val directory=File(context.cacheDir,"shared").apply{mkdirs()}
                directory.listFiles()?.filter{System.currentTimeMillis()-it.lastModified()>86_400_000}?.forEach{it.delete()}
                // Unknown MIME types get the jpg extension.
                val extension=when(candidate.mimeType){"image/jpeg"->"jpg";"image/png"->"png";"image/webp"->"webp";"video/mp4"->"mp4";"video/webm"->"webm";"video/quicktime"->"mov";else->"jpg"}
                // Only letters, digits and hyphens of the id go into the file name.
                val file=File(directory,"torverel-${candidate.id.filter{it.isLetterOrDigit()||it=='-'}}.$extension")
                // 10 seconds to connect, 60 seconds between reads.
                val connection=(URL(url).openConnection() as HttpURLConnection).apply{connectTimeout=10_000;readTimeout=60_000}
                try{
                    val status=connection.responseCode
                    // Any status outside 200..299 fails.
                    require(status in 200..299){getApplication<Application>().getString(R.string.event_no_se_puede_descargar_el_archivo_para_compartir)}
                    connection.inputStream.use{stream->file.outputStream().use{output->
                        val buffer=ByteArray(65_536);var total=0L;var read=stream.read(buffer)
                        // Stops with an error once more than 104,857,600 bytes (100 MiB) arrive;
                        // the catch below deletes the partial file on any failure.
                        while(read>=0){total+=read.toLong();if(total>104_857_600)throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_el_archivo_es_demasiado_grande_para_compartir));output.write(buffer,0,read);read=stream.read(buffer)}
                    }}; file
                }catch(error:Exception){file.delete();throw error}finally{connection.disconnect()}
            }.let{FileProvider.getUriForFile(context,"app.torverel.dev.sharing",it)}
            // An empty MIME type falls back to mp4 for videos and jpeg otherwise.
            val intent=Intent(Intent.ACTION_SEND).setType(candidate.mimeType.takeIf{it.isNotBlank()}?:if(candidate.type=="video")"video/mp4" else "image/jpeg").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // ClipData carries the read grant to the app picked in the chooser.
            intent.clipData=ClipData.newRawUri(getApplication<Application>().getString(R.string.app_name),uri)
            context.startActivity(Intent.createChooser(intent,getApplication<Application>().getString(R.string.event_compartir_recuerdo)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    fun openMediaViewer(mediaId:String){
        val snapshot=mutable.value
        // Refused while an action or another viewer read runs.
        if(snapshot.busy||sectionJobs.containsKey("media-viewer"))return
        // Looks in the media list, then the retention media, then the inspected duplicates.
        val media=snapshot.media.firstOrNull{it.id==mediaId}
            ?: snapshot.retentionMedia.firstOrNull{it.id==mediaId}
            ?: snapshot.duplicateMedia[mediaId]
            ?: return
        cancelMediaViewerRead()
        // The revision increases on each open, so reopening the same item still changes the state.
        mutable.update{it.copy(viewingMedia=media,mediaViewerRevision=it.mediaViewerRevision+1)}
        retryMediaViewer()
    }

    fun retryMediaViewer(){
        val viewing=mutable.value.viewingMedia?:return
        val eventId=mutable.value.selected?.id?:return
        if(mutable.value.busy||sectionJobs.containsKey("media-viewer"))return
        // Both counters are captured so a later close, reopen or event change discards this read.
        val token=++mediaViewerRequest
        val requestToken=eventRequest
        localRead("media-viewer"){
            val refreshed=JSONArray().put(io{client.get("/events/$eventId/media/${viewing.id}")}.getJSONObject("media"))
                .media().first()
            // Without a display URL the read fails and the section shows its error.
            require(refreshed.url!=null){getApplication<Application>().getString(R.string.event_el_archivo_todavia_no_esta_disponible_2)}
            if(token==mediaViewerRequest&&requestToken==eventRequest&&mutable.value.selected?.id==eventId&&mutable.value.viewingMedia?.id==viewing.id)
                mutable.update{it.copy(viewingMedia=refreshed,mediaViewerRevision=it.mediaViewerRevision+1)}
        }
    }

    private fun cancelMediaViewerRead(){
        // Removing the stored read keeps act from restarting it.
        sectionJobs.remove("media-viewer")?.cancel()
        sectionReads.remove("media-viewer")
        mutable.update{it.copy(sectionLoading=it.sectionLoading-"media-viewer",sectionErrors=it.sectionErrors-"media-viewer")}
    }

    fun downloadMedia(mediaId: String) {
        act {
            val event = requireNotNull(state.value.selected)
            val media = JSONArray().put(io { client.get("/events/${event.id}/media/$mediaId") }.getJSONObject("media")).media().first()
            // Only the original's download URL is accepted.
            val url = media.downloadUrl
                ?: throw IllegalStateException(getApplication<Application>().getString(R.string.event_la_descarga_del_original_todavia_no_esta_disponible))
            val extension = when (media.mimeType) {
                "image/webp" -> "webp"; "image/png" -> "png"; "video/mp4" -> "mp4"
                "video/webm" -> "webm"; "video/quicktime" -> "mov"; else -> "jpg"
            }
            // The system download manager saves to the public Downloads folder as
            // torverel-<id>.<ext> and notifies on completion.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(media.fileName.ifBlank { getApplication<Application>().getString(R.string.event_recuerdo_torverel) }).setMimeType(media.mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "torverel-${media.id}.$extension")
            getApplication<Application>().getSystemService(DownloadManager::class.java).enqueue(request)
            mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_descarga_anadida_encontraras_el_archivo_en_descargas)) }
        }
    }

    fun closeMediaViewer() {
        // Raising the token discards a viewer read that still completes.
        mediaViewerRequest++
        cancelMediaViewerRead()
        mutable.update { it.copy(viewingMedia = null) }
    }

    fun closeComparison() = mutable.update { it.copy(comparison = null) }

    fun deleteMedia(mediaId: String) {
        act {
            val event = requireNotNull(state.value.selected)
            io { client.delete("/events/${event.id}/media/$mediaId") }
            // Removed from catalog and selections before the reloads.
            mutable.update {
                it.copy(
                    imageCatalogSelections = it.imageCatalogSelections - mediaId,
                    imageCatalog = it.imageCatalog.filterNot { media -> media.id == mediaId },
                )
            }
            refreshMedia()
            if (state.value.imageCatalogLoaded) loadImageCatalog(state.value.imageCatalogSearch)
        }
    }

    fun loadDuplicates() {
        act {
            val event = requireNotNull(state.value.selected)
            val groups = linkedMapOf<String, TorverelDuplicate>()
            var cursor: String? = null; var pages = 0; var complete = true; var status = "pending"
            // The first page is requested without a cursor; the loop fetches further pages.
            var page = io { client.get("/events/${event.id}/media/duplicates?includeSimilar=true${cursor?.let { "&cursor=${Uri.encode(it)}" } ?: ""}") }
            // Follows the next cursor for at most 100 pages
            do {
                // complete stays true only if every page reports a complete index; the backfill
                // status is taken from the last page.
                complete = complete && page.optBoolean("indexComplete"); status = page.optString("backfillStatus", "pending")
                for (kind in listOf("items", "similarItems")) {
                    val items = page.optJSONArray(kind) ?: JSONArray()
                    for (i in 0 until items.length()) {
                        val row = items.getJSONObject(i)
                        // Exact groups list mediaIds; similarity groups are the source id plus its
                        // similar ids; blanks and repeats are removed.
                        val ids = (if (kind == "items") row.optJSONArray("mediaIds").strings() else listOf(row.optString("sourceMediaId")) + row.optJSONArray("similarMediaIds").strings())
                            .filter(String::isNotBlank).distinct()
                        // A group needs at least two items.
                        if (ids.size < 2) continue
                        // Keyed by kind and sorted ids, e.g. items with b and a becomes items:a,b;
                        // a group seen again is complete only if every occurrence was.
                        val key = "$kind:${ids.sorted().joinToString(",")}"
                        groups[key] = TorverelDuplicate(
                            ids, getApplication<Application>().getString(
                                if (kind == "items") R.string.event_contenido_identico_sha_256
                                else R.string.event_similitud_visual_de_miniaturas_puede_no_ser_una,
                            ), row.optBoolean("complete") && (groups[key]?.complete != false),
                        )
                    }
                }
                // The next page is fetched only while a cursor remains and fewer than 100 pages
                // were read.
                cursor = page.optString("nextCursor").takeIf { it.isNotBlank() }; pages++
                if (cursor != null && pages < 100) page = io { client.get("/events/${event.id}/media/duplicates?includeSimilar=true&cursor=${Uri.encode(cursor)}") }
            } while (cursor != null && pages < 100)
            // The note says whether every page was read and whether the index is complete.
            mutable.update {
                it.copy(
                    duplicates = groups.values.toList(),
                    duplicateIndexNote = getApplication<Application>().getString(R.string.event_value_1_s_2_s_cada_grupo_tambien_indica, if (cursor == null) getApplication<Application>().getString(R.string.event_todas_las_paginas_de_fuentes_revisadas) else getApplication<Application>().getString(R.string.event_parcial_limite_de_100_paginas), if (complete) getApplication<Application>().getString(R.string.event_indice_completo) else getApplication<Application>().getString(R.string.event_indice_incompleto_1_s, status)),
                )
            }
        }
    }

    fun inspectDuplicate(ids: List<String>) = act {
        val eventId = requireNotNull(mutable.value.selected).id
        // Starts from the already inspected items.
        val found = mutable.value.duplicateMedia.toMutableMap()
        val errors = mutableListOf<String>()
        ids.forEach { id ->
            try {
                val response = io { client.get("/events/$eventId/media/$id") }
                found[id] = JSONArray().apply { put(response.getJSONObject("media")) }.media().first()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed item is removed and its error collected, and the others continue.
                found.remove(id)
                errors += "$id: ${error.message ?: getApplication<Application>().getString(R.string.event_no_disponible)}"
            }
        }
        // Errors are shown one per line; with none, the error is cleared.
        mutable.update { current -> current.copy(duplicateMedia = found.toMap(), error = errors.takeIf { it.isNotEmpty() }?.joinToString("\n")) }
    }

    fun loadMediaRetention() = act {
        val eventId = requireNotNull(mutable.value.selected).id
        val rows = mutableListOf<TorverelMedia>()
        var cursor: String? = null
        var pages = 0
        // Follows the cursor until it runs out, but reads at most 100 pages.
        do {
            val response = io {
                val query = cursor?.let { "?cursor=${Uri.encode(it)}" }.orEmpty()
                client.get("/events/$eventId/media/expiry$query")
            }
            rows += response.optJSONArray("items").media()
            cursor = response.optString("nextCursor").takeIf { it.isNotBlank() }
            pages += 1
        } while (cursor != null && pages < 100)
        // Rows are deduplicated by id; the note says whether the last page was reached.
        mutable.update { current ->
            current.copy(
                retentionMedia = rows.distinctBy { it.id },
                retentionNote = if (cursor == null) getApplication<Application>().getString(R.string.event_todas_las_paginas_actuales_revisadas) else getApplication<Application>().getString(R.string.event_parcial_limite_de_100_paginas_las_cifras_siguientes)
            )
        }
    }

    fun bulkMedia(action: String, ids: List<String>) = act {
        val event = requireNotNull(mutable.value.selected)
        val context = getApplication<Application>()
        // Only the four actions and 1 to 25 ids are accepted.
        require(action in listOf("archive", "delete", "approve", "reject") && ids.size in 1..25) { context.getString(R.string.event_selecciona_entre_1_y_25_archivos) }
        val failures = mutableMapOf<String, String>()
        if (action == "approve" || action == "reject") {
            // Approve and reject patch each item on its own; a failing item is recorded and the
            // rest continue.
            ids.forEach { id ->
                try { io { client.patch("/events/${event.id}/media/$id", JSONObject().put("status", if (action == "approve") "ready" else "rejected").put("wallVisible", action == "approve")) } } catch (error: CancellationException) { throw error } catch (error: Exception) { failures[id] = error.message ?: context.getString(R.string.event_no_se_pudo_cambiar_la_moderacion) }
            }
        } else {
            // Archive and delete go through one bulk request.
            val response = io { client.post("/events/${event.id}/media/bulk", JSONObject().put("action", action).put("mediaIds", JSONArray(ids))) }
            val rows = response.optJSONArray("items") ?: JSONArray()
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                // Any row not archived or deleted is a failure; not_found gets its own message.
                if (row.optString("status") !in listOf("archived", "deleted")) failures[row.optString("mediaId")] = context.getString(if (row.optString("status") == "not_found") R.string.event_el_archivo_ya_no_existe else R.string.event_el_estado_del_archivo_cambio_vuelve_a_revisarlo)
            }
            val returned = (0 until rows.length()).map { rows.getJSONObject(it).optString("mediaId") }.toSet()
            // Ids missing from the response count as unconfirmed failures.
            ids.filter { it !in returned }.forEach { failures[it] = context.getString(R.string.event_el_servidor_no_confirmo_el_resultado) }
        }
        // Every action except approve takes the successful items out of the catalog and its
        // selections.
        if (action != "approve") {
            val completed = ids.filter { it !in failures }.toSet()
            mutable.update { s -> s.copy(imageCatalogSelections = s.imageCatalogSelections - completed, imageCatalog = s.imageCatalog.filterNot { it.id in completed }) }
        }
        refreshMedia()
        if (mutable.value.imageCatalogLoaded) loadImageCatalog(mutable.value.imageCatalogSearch)
        // The notice counts successes and failures; per-item messages go into mediaActionErrors.
        val message = if (failures.isEmpty()) context.getString(R.string.event_operacion_completada_en_1_s_archivos, ids.size.toString()) else context.getString(R.string.event_value_1_s_archivos_actualizados_2_s_necesitan_revision, (ids.size - failures.size).toString(), failures.size.toString())
        mutable.update { it.copy(mediaActionErrors = failures.toMap(), notice = message) }
    }
    fun loadStylesAndJobs() = localRead("ai") {
        // Starts a separate catalog read first.
        loadImageCatalog()
        val event = requireNotNull(mutable.value.selected)
        val styles = collection("/styles")
        val jobs = collection("/events/${event.id}/jobs")
        val quota = io { client.get("/events/${event.id}/ai/quota") }
        mutable.update { it.copy(styles = styles.styles(), jobs = jobs.jobs(), aiQuota = quota) }
    }
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun aiAttempt(mediaId: String, styleId: String): AiAttempt? {
        val stateSnapshot = mutable.value
        val event = stateSnapshot.selected ?: return null
        // null when no event is open or any id is blank; reading the store may throw.
        return if (stateSnapshot.meId.isBlank() || mediaId.isBlank() || styleId.isBlank()) null else aiAttempts.read(stateSnapshot.meId, event.id, mediaId, styleId)
    }

    fun startJob(mediaId: String, styleId: String, newAttempt: Boolean) =
        act {
            // The generation is captured before any request and passed to postAiJob.
            val generation = client.generation()
            val current = mutable.value
            val event = requireNotNull(current.selected)
            val stored = aiAttempts.read(current.meId, event.id, mediaId, styleId)
            // A job already confirmed for this attempt is fetched again instead of creating a new one
            if (stored?.jobId != null && !newAttempt) {
                // Fetches the confirmed job instead of creating a second one; the job list is
                // prepended and deduplicated.
                val response = io {
                    client.get("/events/${event.id}/jobs/${stored.jobId}")
                }
                val recovered = response.getJSONObject("job")
                mutable.update {
                    it.copy(
                        jobs = listOf(recovered.job()).plus(it.jobs).distinctBy(TorverelJob::id),
                        notice = getApplication<Application>().getString(R.string.event_trabajo_recuperado_no_se_ha_creado_otra_transformacion)
                    )
                }
                return@act
            }
            // A new attempt needs the quota to allow AI both globally and for the event, and a
            // missing quota counts as disallowed; continuing a stored attempt skips this check.
            val allowed = if (stored == null || newAttempt)
                current.aiQuota?.let {
                    it.optBoolean("globalEnabled") && it.optBoolean("eventEnabled")
                } == true
            else true
            if (!allowed) {
                throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_la_creacion_con_ia_esta_desactivada_en_este))
            }
            // The attempt is begun before the request, so its idempotency key exists before
            // anything is sent.
            val attempt =
                aiAttempts.begin(current.meId, event.id, mediaId, styleId, newAttempt)
            val response = io {
                // The callback confirms the attempt with the returned job id.
                client.postAiJob(
                    event.id, JSONObject().put("sourceMediaId", mediaId).put("styleId", styleId)
                        .put("idempotencyKey", attempt.idempotencyKey), generation
                ) { jobId -> aiAttempts.confirm(attempt, jobId) }
            }
            val created = response.getJSONObject("job")
            mutable.update {
                it.copy(
                    jobs = listOf(created.job()).plus(it.jobs).distinctBy(TorverelJob::id),
                    notice = getApplication<Application>().getString(R.string.event_solicitud_confirmada_el_recibo_queda_guardado_para_recuperarla)
                )
            }
            // Reloads every job after the new one is shown.
            loadJobsInternal(event.id)
        }

    private suspend fun loadJobsInternal(eventId: String) {
        val response =
            collection("/events/$eventId/jobs"); mutable.update { it.copy(jobs = response.jobs()) }
    }

    fun refreshJobs() = act { mutable.value.selected?.id?.let { loadJobsInternal(it) } }
    fun cancelJob(jobId: String) =
        act {
            val event =
                requireNotNull(mutable.value.selected)
            // Reloads jobs after the cancel request.
            io { client.post("/events/${event.id}/jobs/$jobId/cancel", JSONObject()) }; loadJobsInternal(
                event.id
            )
        }

    fun createWallToken() =
        act {
            val event =
                requireNotNull(mutable.value.selected)
            val payload = io { client.post("/events/${event.id}/wall-token", JSONObject()) }
            mutable.update { it.copy(wallToken = payload.getString("token")) }
        }

    fun revokeWallToken(token: String) {
        act {
            val event = requireNotNull(mutable.value.selected)
            io {
                // The token passes through accessTokenFromInput before being sent.
                client.post(
                    "/events/${event.id}/wall-token/revoke",
                    JSONObject().put("token", accessTokenFromInput(getApplication<Application>(), token))
                )
            }
            mutable.update {
                it.copy(
                    notice = getApplication<Application>().getString(R.string.event_acceso_al_muro_revocado),
                    wallToken = null
                )
            }
        }
    }

    fun closeManagedEvent() {
        act {
            val event = requireNotNull(mutable.value.selected)
            // The closed event from the response replaces the selection, and the event list is
            // reloaded.
            val response = io { client.post("/events/${event.id}/close", JSONObject()) }
            mutable.update {
                it.copy(
                    notice = getApplication<Application>().getString(R.string.event_evento_cerrado),
                    selected = response.getJSONObject("event").event(event.role)
                )
            }
            refreshEventsInternal()
        }
    }

    fun reportError(message: String) {
        mutable.update { it.copy(error = message) }
    }

    fun upload(uri: Uri) {
        // Single-file form of uploadMany.
        uploadMany(listOf(uri))
    }

    fun uploadMany(uris: List<Uri>) {
        // Files are staged one after another; a failing file doesn't stop the rest of the list.
        act { uploadManyCoroutine(uris) }
    }

    internal suspend fun stageUpload(uri: Uri) {
        val event = requireNotNull(mutable.value.selected)
        // Uploads need the user id and a session, both stored in the journal.
        val owner = mutable.value.meId.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(getApplication<Application>().getString(R.string.event_inicia_sesion_de_nuevo))
        val session = client.sessionId
            ?: throw IllegalStateException(getApplication<Application>().getString(R.string.event_inicia_sesion_de_nuevo))
        val resolver = getApplication<Application>().contentResolver
        // The MIME type comes from the content resolver; null fails.
        val mime = requireNotNull(resolver.getType(uri)) { getApplication<Application>().getString(R.string.event_tipo_de_archivo_desconocido) }
        val allowedKinds = setOf("image/jpeg", "image/png", "image/webp", "video/mp4", "video/quicktime", "video/webm")
        require(mime in allowedKinds) {
            getApplication<Application>().getString(R.string.event_formato_no_compatible_usa_jpeg_png_webp_mp4)
        }
        // The display name falls back to a fixed name when the provider gives none or a blank one.
        val declaredName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0).orEmpty().ifBlank { "archivo" }
                } else {
                    "archivo"
                }
            } ?: "archivo"
        // Staged data and journals live in the uploads folder of filesDir.
        val journalDir = File(getApplication<Application>().filesDir, "uploads").apply { mkdirs() }
        // The same UUID serves as journal key and work id.
        val uploadId = UUID.randomUUID()
        val journal = UploadJournal(journalDir, uploadId.toString())
        val staged = journal.file
        // Videos may be up to 100 MiB (100 shl 20 = 104,857,600 bytes), everything else up to 20
        // MiB.
        val limit = if (mime.startsWith("video/")) 100L shl 20 else 20L shl 20
        try {
            io {
                resolver.openInputStream(uri)?.use { input ->
                    staged.outputStream().use { output ->
                        var copied = 0L
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // Aborts as soon as the limit is passed, before writing that buffer.
                            if (copied > limit) throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_archivo_superior_limite))
                            output.write(buffer, 0, read)
                        }
                        // Forces the data to disk before the journal is written.
                        output.fd.sync()
                    }
                } ?: throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_archivo_no_disponible))
            }
            // Rejects an empty file.
            require(staged.length() in 1..limit) {
                getApplication<Application>().getString(R.string.event_archivo_vacio_o_superior_al_limite_permitido)
            }
            // The session may have changed while the file was being copied.
            require(client.sessionId == session) {
                getApplication<Application>().getString(R.string.client_la_sesion_ha_cambiado)
            }
            // The journal is initialised only after the copy and checks pass.
            journal.initialize(
                eventId = event.id,
                ownerId = owner,
                sessionId = session,
                name = declaredName.take(180),
                mime = mime
            )
        } catch (error: Exception) {
            // Any failure deletes the journal before rethrowing.
            journal.delete()
            throw error
        }
        // Tags carry event, upload key and session, which the init observer reads back.
        work.enqueue(
            OneTimeWorkRequestBuilder<UploadWorker>()
                .setId(uploadId)
                .setInputData(workDataOf("uploadKey" to uploadId.toString()))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("torverel_upload")
                .addTag("event:${event.id}")
                .addTag("upload:$uploadId")
                .addTag("session:$session")
                .build()
        )
        mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_archivo_anadido_a_la_cola)) }
    }

    /**
     * Copies the content of uri into target, stopping with an error once more than maximumBytes
     * were read.
     */
    private fun stageUpload(
        resolver: ContentResolver,
        uri: Uri,
        target: File,
        model: TorverelViewModel,
        maximumBytes: Long,
    ) {
        val input = resolver.openInputStream(uri) ?: throw IllegalArgumentException(
                model.getApplication<Application>().getString(R.string.event_no_se_puede_abrir_el_archivo),
            )
        input.use { source ->
            target.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                var copied = 0L
                while (true) {
                    val count = source.read(buffer)
                    if (count < 0) {
                        break
                    }
                    copied += count.toLong()
                    if (copied > maximumBytes) {
                        throw IllegalArgumentException(
                            model.getApplication<Application>().getString(R.string.event_el_archivo_supera_el_limite_permitido),
                        )
                    }
                    output.write(buffer, 0, count)
                }
            }
        }
    }

    fun cancelUpload(id: UUID, key: String) {
        // The work is cancelled first; the journal is deleted only when key is a UUID.
        work.cancelWorkById(id)
        val uploads = File(getApplication<Application>().filesDir, "uploads")
        val parsed = runCatching {
            UUID.fromString(key)
        }
        if (parsed.isSuccess) {
            runCatching {
                UploadJournal(uploads, key).delete()
            }
        }
        // Removed from the list at once rather than waiting for the work flow.
        mutable.update { current ->
            current.copy(
                uploads = current.uploads.filterNot { it.key == key },
            )
        }
    }

    fun retryUpload(key: String) {
        // Refuses keys that are not UUIDs, missing journals, missing staged files, and uploads of
        // another session or user.
        if (runCatching {
                UUID.fromString(key)
            }.isFailure) {
            return
        }
        val uploads = File(getApplication<Application>().filesDir, "uploads")
        val journal = runCatching {
            UploadJournal(uploads, key)
        }.getOrNull() ?: return
        if (!journal.file.isFile ||
            journal.sessionId != client.sessionId ||
            journal.ownerId != mutable.value.meId
        ) {
            return
        }
        // No id is set, so the retry gets a new work id while keeping the same tags.
        work.enqueue(
            OneTimeWorkRequestBuilder<UploadWorker>()
                .setInputData(workDataOf("uploadKey" to key))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("torverel_upload")
                .addTag("event:${journal.eventId}")
                .addTag("upload:$key")
                .addTag("session:${journal.sessionId}")
                .build(),
        )
    }

    private fun cancelEventReads() {
        // Makes results of every section read stale and forgets the stored reads; act copies them
        // before calling this.
        eventRequest += 1
        mediaRequest += 1
        summaryRequest += 1
        imageCatalogRequest += 1
        sectionJobs.values.toList().forEach { it.cancel() }
        sectionJobs.clear()
        sectionReads.clear()
    }

    /**
     * Connection errors get a generic text; others show their own message or a fallback.
     */
    internal fun readError(error: Exception): String =
        if (error is IOException) {
            getApplication<Application>().getString(R.string.event_sin_conexion_intentalo_de_nuevo)
        } else {
            error.message ?: getApplication<Application>().getString(R.string.event_no_se_pudo_completar_la_operacion)
        }

    private fun localRead(section: String, block: suspend () -> Unit) {
        // Without an open event nothing starts.
        val eventId = state.value.selected?.id ?: return
        // Request and epoch are captured so a deferred read can check it still belongs to the same
        // event and session.
        val request = eventRequest
        val session = authenticationEpoch
        val previous = sectionJobs.remove(section)
        previous?.cancel()
        // Stored so act can restart the read after interrupting it.
        sectionReads[section] = block
        // While busy, a lazy job waits until the state satisfies isLocalReadWaiting for this
        // event, then calls localRead again if nothing changed.
        if (state.value.busy) {
            // An action is running: retry the read once it is over, if the same event is still selected.
            val deferred = viewModelScope.launch(start = CoroutineStart.LAZY) {
                state.first { it.isLocalReadWaiting(eventId) }
                if (session == authenticationEpoch &&
                    request == eventRequest &&
                    state.value.selected?.id == eventId
                ) {
                    localRead(section, block)
                }
            }
            // Stored before start, so the job is registered before it can run.
            sectionJobs[section] = deferred
            deferred.start()
            return
        }
        // Marks the section loading, clears its error, and sets the matching flags for info, media
        // and guests.
        mutable.update { current ->
            current.copy(
                sectionLoading = current.sectionLoading + section,
                sectionErrors = current.sectionErrors - section,
                infoLoading = if (section == "info") true else current.infoLoading,
                infoError = if (section == "info") null else current.infoError,
                mediaLoading = if (section == "media") true else current.mediaLoading,
                mediaError = if (section == "media") null else current.mediaError,
                guestsLoaded = if (section == "guests") false else current.guestsLoaded,
            )
        }
        // Created lazily and stored before starting, so sectionJobs already holds it when
        // localReadJob begins.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            localReadJob(block, session, request, eventId, section)
        }
        sectionJobs[section] = job
        job.start()
    }

    /**
     * A receipt counts only for the epoch, user and open event it was recorded under; its
     * sessionId holds the meId.
     */
    internal fun isCurrentEditorReceipt(receipt: EditorReceipt): Boolean =
        receipt.sessionEpoch == authenticationEpoch &&
            receipt.sessionId == state.value.meId &&
            receipt.eventId == state.value.selected?.id

    private fun editorConfirmed(
        operationId: String?,
        kind: EditorOperationKind,
        eventId: String,
        targetId: String?,
        result: JSONObject? = null,
        recipientName: String = "",
    ) {
        // Without an operation id no receipt is recorded.
        if (operationId == null) {
            return
        }
        // recipientId and token are read from the result when one is given, such as a created
        // invitation.
        mutable.update { current ->
            current.copy(
                editorReceipt = EditorReceipt(
                    operationId = operationId,
                    kind = kind,
                    eventId = eventId,
                    sessionId = current.meId,
                    sessionEpoch = authenticationEpoch,
                    targetId = targetId,
                    recipientId = result
                        ?.optJSONObject("invitation")
                        ?.optString("id"),
                    token = result?.optString("token"),
                    recipientName = recipientName,
                ),
            )
        }
    }

    private fun act(block: suspend () -> Unit) {
        // A call while busy is dropped, not queued.
        if (state.value.busy) {
            return
        }
        val session = authenticationEpoch
        // The reads are copied before cancelEventReads clears them.
        val interruptedReads = sectionReads.toMap()
        cancelEventReads()
        // Busy is set before the reads are restarted, so each restarted read takes localRead's
        // waiting path.
        mutable.update {
            it.copy(
                busy = true,
                error = null,
                notice = null,
                sectionLoading = emptySet(),
                infoLoading = false,
                mediaLoading = false,
            )
        }
        // The interrupted reads are queued again and resume when the action has finished.
        interruptedReads.forEach { (section, read) -> localRead(section, read) }
        val deferred = viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors and the busy reset of an older epoch are ignored.
                if (session == authenticationEpoch) {
                    mutable.update { it.copy(error = readError(error)) }
                }
            } finally {
                if (session == authenticationEpoch) {
                    mutable.update { it.copy(busy = false) }
                }
            }
        }
        // Tracked so logout and closeEvent can cancel it.
        actions += deferred
        deferred.invokeOnCompletion {
            actions -= deferred
        }
    }

    internal suspend fun <T> io(block: () -> T): T {
        // Captured before switching threads.
        val session = authenticationEpoch
        return withContext(Dispatchers.IO) { block() }
            .also {
                // After the block returns, a cancelled coroutine or a changed epoch throws instead
                // of returning the result; the blocking call itself still ran to the end.
                coroutineContext.ensureActive()
                if (session != authenticationEpoch) {
                    throw CancellationException("Authentication changed")
                }
            }
    }

    companion object {
        // Quotes a CSV cell, doubling any embedded quotes.
        fun reviseGuestCsvEscape(value: String) = "\"${value.replace("\"", "\"\"")}\""
    }

    /**
     * announce asks for a notice when the item settles.
     */
    private data class PendingMedia(
        val eventId: String,
        val queuedAt: Long,
        val sessionId: String,
        val announce: Boolean,
    )
}

internal fun validateEventBasics(context: Context, title: String, date: String, timezone: String, startTime: String) {
    // The title must have non-blank text and at most 160 characters, counting surrounding spaces.
    if (title.trim().isEmpty() || title.length > 160) throw IllegalArgumentException(context.getString(R.string.event_escribe_un_titulo_de_entre_1_y_160))
    // Only ISO local dates in year-month-day form pass.
    if (runCatching { LocalDate.parse(date) }.isFailure) throw IllegalArgumentException(context.getString(R.string.event_elige_una_fecha_valida_con_el_calendario))
    // Region ids and offsets accepted by ZoneId.of pass.
    if (runCatching { ZoneId.of(timezone) }.isFailure) throw IllegalArgumentException(context.getString(R.string.event_elige_una_zona_horaria_valida_por_ejemplo_europe))
    // A non-blank start time must be HH:mm from 00:00 to 23:59; e.g. 9:30 and 24:00 fail.
    if (startTime.isNotBlank() && !Regex("(?:[01]\\d|2[0-3]):[0-5]\\d").matches(startTime)) throw IllegalArgumentException(context.getString(R.string.event_elige_una_hora_valida))
}

internal fun validateRsvpAnswers(context: Context, fields: List<TorverelModule>, answers: Map<String, String>) {
    // Answers are looked up by field id and trimmed; a missing answer counts as empty.
    fields.forEach { field ->
        val value = answers[field.id].orEmpty().trim()
        if (field.required && value.isEmpty()) throw IllegalArgumentException(context.getString(R.string.event_completa_la_pregunta_obligatoria_1_s, field.title))
        if (value.length > 500) throw IllegalArgumentException(context.getString(R.string.event_la_respuesta_a_1_s_supera_los_500, field.title))
        // A select answer must match one option exactly.
        if (value.isNotEmpty() && field.fieldType == "select" && value !in field.options) throw IllegalArgumentException(context.getString(R.string.event_selecciona_una_opcion_valida_para_1_s, field.title))
        // A number answer must parse to a finite double; e.g. 1e3 passes, while NaN and Infinity
        // fail.
        if (value.isNotEmpty() && field.fieldType == "number" && value.toDoubleOrNull()?.isFinite() != true) throw IllegalArgumentException(context.getString(R.string.event_escribe_un_numero_valido_en_1_s, field.title))
    }
}

/**
 * Maps manager to event_manager; other roles pass unchanged.
 */
internal fun canonicalRole(role: String) = if (role == "manager") "event_manager" else role

internal fun JSONObject.event(role: String): TorverelEvent {
    // Missing limits become -1; the whole JSON object is kept as extra for fields not mapped here.
    return TorverelEvent(
        id = getString("id"),
        title = optString("title"),
        date = optString("date"),
        timezone = optString("timezone"),
        role = canonicalRole(role),
        status = optString("status"),
        ownerId = optString("ownerId"),
        location = optString("location"),
        description = optString("description"),
        theme = optString("theme"),
        planId = optString("planId"),
        guestLimit = optInt("guestLimit", -1),
        mediaLimit = optInt("mediaLimit", -1),
        retentionDays = optInt("retentionDays", -1),
        aiCreditsMode = optString("aiCreditsMode", "manager_only"),
        guestAiMaxPerGuest = optInt("guestAiMaxPerGuest", 0),
        modules = optJSONArray("modules").strings(),
        coverMediaId = optString("coverMediaId"),
        startTime = optString("startTime"),
        extra = this,
    )
}
/**
 * Each event takes its role from its own role field.
 */
internal fun JSONArray?.events() = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let { it.event(it.optString("role")) }
}
internal fun JSONArray?.media(publicViewer: Boolean = false) = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        // For the public viewer every item is ready and wall-visible regardless of its JSON; blank
        // URLs become null.
        TorverelMedia(
            id = it.getString("id"),
            type = it.textField("type"),
            status = if (publicViewer) "ready" else it.textField("status"),
            url = it.textField("url").takeIf(String::isNotBlank),
            thumbnail = it.textField("thumbnailUrl").takeIf(String::isNotBlank),
            downloadUrl = it.textField("downloadUrl").takeIf(String::isNotBlank),
            wallVisible = publicViewer || it.optBoolean("wallVisible"),
            ownerId = it.textField("ownerId"),
            errorCode = it.textField("errorCode"),
            sourceMediaId = it.textField("sourceMediaId"),
            mimeType = it.textField("mimeType"),
            fileName = it.textField("fileName"),
            createdAt = it.textField("createdAt"),
            ownerDisplayName = it.textField("ownerDisplayName"),
            archiveAt = it.textField("archiveAt"),
            deleteAt = it.textField("deleteAt"),
            estimatedDeleteAt = it.textField("estimatedDeleteAt"),
            pendingCleanupAt = it.textField("pendingCleanupAt"),
            sourceCreatedAt = it.textField("sourceCreatedAt"),
            width = it.optInt("width"),
            height = it.optInt("height"),
        )
    }
}
/**
 * A JSON null becomes an empty string rather than the text null that optString would return.
 */
private fun JSONObject.textField(field: String): String = if (isNull(field)) "" else optString(field)
internal fun JSONArray?.styles() = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        // etaSeconds is null when absent, null or not positive.
        TorverelStyle(it.getString("id"), it.optString("name"), it.optString("description"), it.optString("emoji"), if (it.has("etaSeconds") && !it.isNull("etaSeconds")) it.optInt("etaSeconds").takeIf { seconds -> seconds > 0 } else null)
    }
}
/**
 * A blank resultMediaId becomes null.
 */
internal fun JSONObject.job() = TorverelJob(
    id = getString("id"),
    status = optString("status"),
    styleId = optString("styleId"),
    resultMediaId = optString("resultMediaId").takeIf(String::isNotBlank),
    sourceMediaId = optString("sourceMediaId"),
    createdAt = optString("createdAt"),
    errorCode = optString("errorCode"),
)
internal fun JSONArray?.jobs() = if (this == null) emptyList() else (0 until length()).map { index -> getJSONObject(index).job() }
internal fun JSONArray?.guests() = if (this == null) emptyList() else (0 until length()).map { index ->
    val guest = getJSONObject(index)
    val invitation = guest.optJSONObject("invitation")
    val response = guest.optJSONObject("rsvp")
    val custom = response?.optJSONObject("customFields")
    // Missing invitation or rsvp objects give blank fields and zero counts.
    TorverelGuest(
        name = invitation?.optString("guestName").orEmpty(),
        attending = response?.optString("attending").orEmpty(),
        plusOnes = response?.optInt("plusOnes") ?: 0,
        invitationId = invitation?.optString("id").orEmpty(),
        dietary = response?.optString("dietaryRestrictions").orEmpty(),
        message = response?.optString("message").orEmpty(),
        registeredCompanions = response?.optInt("registeredCompanions") ?: 0,
        customFields = custom?.keys()?.asSequence()?.associateWith { key -> custom.optString(key) }.orEmpty(),
    )
}
internal fun JSONArray?.invitations() = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        // claimed and revoked are true when claimedBy or revokedAt hold any text.
        TorverelInvitation(
            id = it.getString("id"),
            name = it.optString("guestName"),
            maxPlusOnes = it.optInt("maxPlusOnes"),
            table = it.optString("tableNumber"),
            claimed = it.optString("claimedBy").isNotBlank(),
            revoked = it.optString("revokedAt").isNotBlank(),
            registeredCompanions = it.optInt("registeredCompanions"),
            principalId = it.optString("principalInvitationId"),
            contactPhone = it.optString("contactPhone"),
            initials = it.optString("initials"),
            claimedBy = it.optString("claimedBy"),
        )
    }
}
internal fun JSONArray?.members() = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let { TorverelMember(it.optString("userId"), canonicalRole(it.optString("role")), it.optString("status"), it.optString("displayName")) }
}
/**
 * optString gives an empty string for a missing entry.
 */
internal fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map { optString(it) }
internal fun JSONArray?.modules(kind: String) = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        // The title field is name for venues, label for rsvp-fields and title otherwise; the
        // detail field is address, content or description.
        val rawTitle = if (kind == "venues") "name" else if (kind == "rsvp-fields") "label" else "title"
        // The list is sorted by order; entries with the same order keep server order.
        TorverelModule(
            id = it.getString("id"),
            title = it.optString(rawTitle),
            detail = it.optString(if (kind == "venues") "address" else if (kind == "details") "content" else "description"),
            mapUrl = it.optString("mapUrl"),
            startTime = it.optString("startTime"),
            endTime = it.optString("endTime"),
            items = it.optJSONArray("items").strings(),
            fieldType = it.optString("type", "text"),
            required = it.optBoolean("required"),
            options = it.optJSONArray("options").strings(),
            order = it.optInt("order"),
            extra = it,
        )
    }
}.sortedBy { it.order }
internal fun JSONArray?.packs(context: Context) = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        // The text null counts as no plan; amountMinor is null when the amount is missing or null.
        TorverelPack(
            id = it.getString("id"),
            kind = it.optString("kind"),
            name = it.optString("name"),
            amount = it.quote(context, "amount", "currency"),
            unitValue = it.optInt("unitValue"),
            planId = it.optString("planId").let { planId -> if (planId == "null") "" else planId },
            amountMinor = if (it.has("amount") && !it.isNull("amount")) it.optLong("amount") else null,
            currency = it.optString("currency"),
        )
    }
}
internal fun JSONArray?.plans(context: Context) = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        TorverelPlan(it.getString("id"), it.optString("name"), it.optInt("guestLimit"), it.optInt("mediaLimit"), it.optInt("aiLimit"), it.optInt("retentionDays"), it.quote(context, "amount", "currency"), it.optBoolean("beta"), it.optJSONArray("modules").strings())
    }
}
internal fun JSONArray?.orders(context: Context) = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        // quantity defaults to 1; the text null counts as no pack or plan.
        TorverelOrder(
            id = it.getString("id"),
            kind = it.optString("kind"),
            status = it.optString("status"),
            packId = it.optString("packId").let { packId -> if (packId == "null") "" else packId },
            planId = it.optString("planId").let { planId -> if (planId == "null") "" else planId },
            quantity = it.optInt("quantity", 1),
            units = it.optInt("units"),
            quote = it.quote(context, "quotedAmount", "quotedCurrency"),
            createdAt = it.optString("createdAt"),
            resolvedAt = it.optString("resolvedAt"),
            name = it.optString("packName"),
        )
    }
}
internal fun JSONArray?.supportRequests() = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let { TorverelSupportRequest(it.getString("id"), it.optString("kind"), it.optString("message"), it.optString("requestedDate"), it.optString("status"), it.optString("resolutionMessage")) }
}

// Amounts arrive in cents; a missing amount shows the pending-quote text.
private fun JSONObject.quote(context: Context, amountKey: String, currencyKey: String): String {
    if (isNull(amountKey) || !has(amountKey)) return context.getString(R.string.event_cotizacion_pendiente)
    // Divided by 100 and formatted with es-ES decimals, e.g. 1250 gives 12,50 followed by the
    // currency.
    val amount = optLong(amountKey) / 100.0
    // The text null becomes an empty currency.
    val currency = optString(currencyKey).takeUnless { it == "null" }.orEmpty()
    return String.format(Locale.forLanguageTag("es-ES"), "%.2f %s", amount, currency)
}
