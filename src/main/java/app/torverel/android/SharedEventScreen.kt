/*
 * Shows a shared event link as a full-screen dialog whose body depends on how far the link has
 * resolved: a spinner while resolving, a hand-off button when the link maps to a member event, an
 * error or unavailable message, or the public event with tabbed panels. All link state lives in
 * TorverelViewModel and is read from SharedEventLink; each button only forwards to a model method.
 * The only state kept here is the selected panel key. A photo viewer dialog is layered on top
 * whenever the link has a media item being viewed.
 */
package app.torverel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Renders one SharedEventLink; `openMember` is called only from the member-event branch, and the
 * sign-in actions appear only while `signedIn` is false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SharedEventScreen(
    link: SharedEventLink,
    signedIn: Boolean,
    model: TorverelViewModel,
    openMember: () -> Unit,
) {
    val context = LocalContext.current
    val event = link.publicEvent
    // Saved across configuration changes and reset whenever `link.id` changes, so each new link
    // starts on "media"; if no media tab is offered, the fallback below shows "details" instead.
    var selectedPanel by rememberSaveable(link.id) { mutableStateOf("media") }
    // Turning off the platform default width lets the dialog span the whole screen; the system
    // dismiss request and the close icon both end in `dismissSharedEvent`.
    Dialog(
        onDismissRequest = model::dismissSharedEvent,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The title falls back to the generic shared event string whenever no public event is
        // loaded, such as while resolving or after an error.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            event?.title ?: stringResource(R.string.shared_event),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = model::dismissSharedEvent) {
                            Icon(Icons.Default.Close, stringResource(R.string.close))
                        }
                    },
                    actions = {
                        if (event != null) {
                            // Sharing is offered only once a public event exists, because
                            // `shareEventLink` needs that event.
                            IconButton(onClick = { shareEventLink(context, event) }) {
                                Icon(Icons.Default.Share, stringResource(R.string.share_event))
                            }
                        }
                        if (event != null && !signedIn) {
                            // This top-bar sign-in shows only when a public event is loaded; when
                            // no event is available, the body shows its own sign-in button
                            // instead.
                            TextButton(onClick = model::signInForSharedEvent) {
                                Text(stringResource(R.string.member_sign_in))
                            }
                        }
                    },
                )
            },
        ) { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Branch order decides what wins: resolving comes first, so stale member, error or
                // event data is hidden during a resolve, and a member event takes precedence over
                // any public event.
                when {
                    link.resolving -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    // The null check lets `memberEvent.title` be read directly; this branch offers
                    // no retry, only the hand-off.
                    link.memberEvent != null -> Column(
                        Modifier
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            link.memberEvent.title,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Button(
                            onClick = openMember,
                        ) { Text(stringResource(R.string.open_in_member_app)) }
                    }
                    // Reached when resolution has finished with neither a member event nor a
                    // public event.
                    event == null -> Column(
                        Modifier
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // A non-null `link.error` is shown verbatim in place of the generic
                        // message, and only then is a retry offered, which forces a fresh resolve.
                        Text(
                            link.error ?: stringResource(R.string.shared_event_unavailable),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        if (link.error != null) {
                            OutlinedButton(
                                onClick = { model.resolveSharedEvent(force = true) },
                            ) {
                                Text(stringResource(R.string.try_again))
                            }
                        }
                        if (!signedIn) {
                            Button(
                                onClick = model::signInForSharedEvent,
                            ) { Text(stringResource(R.string.member_sign_in)) }
                        }
                    }
                    else -> {
                        // Rebuilt on every recomposition; "details" is always present and always
                        // first, and the other tabs depend on modules and loaded sections. For
                        // example, with the venue modules enabled but `sections["venues"]` empty,
                        // the venues tab is left out.
                        val panelTabs = buildList {
                            add(EventTab("details", R.string.details, R.drawable.nav_info))
                            if (event.moduleEnabled(
                                    "venues",
                                    "ceremony",
                                    "reception",
                                ) && !link.sections["venues"].isNullOrEmpty()
                            ) {
                                add(EventTab("venues", R.string.visual_planning, R.drawable.nav_planning))
                            }
                            if (event.moduleEnabled("menus") &&
                                !link.sections["menus"].isNullOrEmpty()
                            ) {
                                add(EventTab("menus", R.string.visual_menu, R.drawable.nav_dining))
                            }
                            if (event.moduleEnabled("photo-wall")) {
                                add(EventTab("media", R.string.ui_fotos, R.drawable.nav_gallery))
                            }
                        }
                        // If the saved key names a tab that is not offered, "details" is used. For
                        // example, a saved "media" with photo-wall disabled yields "details",
                        // while `selectedPanel` keeps "media", so the gallery returns if its tab
                        // comes back.
                        val activePanel = selectedPanel.takeIf { key ->
                            panelTabs.any { it.key == key }
                        } ?: "details"
                        // The hero is hidden on the media panel. The countdown needs the countdown
                        // module and `countdownEnabled` not set to false; a missing flag counts as
                        // true because of the `optBoolean` default.
                        if (activePanel != "media") EventHero(
                            event,
                            event.moduleEnabled("countdown") &&
                                event.extra.optBoolean("countdownEnabled", true),
                        )
                        // Selecting a tab only writes `selectedPanel`; `activePanel` is then
                        // derived again on the next recomposition.
                        EventSectionTabs(
                            tabs = panelTabs,
                            selected = activePanel,
                            onSelect = { selectedPanel = it },
                        )
                        if (activePanel == "media") {
                            // Arguments are positional, so their order must match PhotoWall's
                            // parameters. `cursor != null` signals that more media can be loaded,
                            // the first callback loads with a newly chosen filter, and the next
                            // two reuse the current filter, one of them with `true` as a second
                            // argument.
                            PhotoWall(
                                link.media,
                                link.filter,
                                link.loadingMedia,
                                link.mediaError,
                                "",
                                link.cursor != null,
                                { model.loadSharedMedia(it) },
                                { model.loadSharedMedia(link.filter, true) },
                                { model.loadSharedMedia(link.filter) },
                                model::openSharedMediaViewer,
                            )
                        } else {
                            // Keyed by panel so each panel keeps its own scroll state.
                            key(activePanel) {
                                // `weight(1f)` gives this scrolling column whatever height is left
                                // after the hero and tabs; without it, the vertical scroll would
                                // have unbounded height inside the outer Column.
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .verticalScroll(rememberScrollState()),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Receives the active panel key, so only that panel's part of
                                    // the sections is rendered.
                                    EventPublicInformation(
                                        event,
                                        link.sections,
                                        activePanel,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Copied into a local so the null check smart-casts it and the retry lambda keeps this exact
    // item's id.
    val viewer = link.viewingMedia
    if (event != null && viewer != null) {
        // Composed after the main Dialog, as a separate dialog drawn above it; it needs a loaded
        // public event because its share action uses that event.
        WallPhotoDialog(
            item = viewer,
            items = link.media,
            loading = link.viewingMediaLoading,
            error = link.viewingMediaError,
            close = model::closeSharedMediaViewer,
            selectMedia = model::openSharedMediaViewer,
            retryMedia = { model.openSharedMediaViewer(viewer.id) },
            share = { shareEventLink(context, event) },
        )
    }
}
