/*
 * Shared Compose pieces and link helpers for the app: a light or dark Material 3 palette, form
 * fields that open the platform date and time pickers or a dropdown, a titled card, a QR image,
 * and functions that build share links and read an access token back out of one. The fields are
 * stateless toward the caller: they receive the current value as a string and report edits through
 * onChange, with dates as ISO yyyy-MM-dd and times as HH:mm. The link builders put the token in
 * the URL fragment, laid out like a query string, and accessTokenFromInput reads that same layout,
 * so any link built here parses back to its token.
 */
package app.torverel.android

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Picks between two fixed palettes with the dark flag; every role the screens read, such as
 * surface, outlineVariant and primary, is set in both branches.
 */
fun torverelColorScheme(
    dark: Boolean,
): ColorScheme = if (dark) {
    darkColorScheme(
        primary = Color(0xFF72DDD0),
        onPrimary = Color(0xFF003A36),
        primaryContainer = Color(0xFF00534E),
        onPrimaryContainer = Color(0xFFB7FFF3),
        inversePrimary = Color(0xFF006A63),
        secondary = Color(0xFFAFC8FF),
        onSecondary = Color(0xFF132D5C),
        secondaryContainer = Color(0xFF284374),
        onSecondaryContainer = Color(0xFFDAE5FF),
        tertiary = Color(0xFFFFB3AD),
        onTertiary = Color(0xFF601B21),
        tertiaryContainer = Color(0xFF7E3037),
        onTertiaryContainer = Color(0xFFFFDAD6),
        background = Color(0xFF101D26),
        onBackground = Color(0xFFF0F5F7),
        surface = Color(0xFF172730),
        onSurface = Color(0xFFF0F5F7),
        surfaceVariant = Color(0xFF30434D),
        onSurfaceVariant = Color(0xFFC0CDD3),
        surfaceTint = Color(0xFF72DDD0),
        inverseSurface = Color(0xFFE7F0F3),
        inverseOnSurface = Color(0xFF20313A),
        error = Color(0xFFFFB4AB),
        onError = Color(0xFF690005),
        errorContainer = Color(0xFF93000A),
        onErrorContainer = Color(0xFFFFDAD6),
        outline = Color(0xFF899AA4),
        outlineVariant = Color(0xFF41545E),
        surfaceContainer = Color(0xFF1D2E38),
        surfaceContainerHigh = Color(0xFF263842),
        surfaceContainerHighest = Color(0xFF30434D),
        surfaceContainerLow = Color(0xFF172730),
        surfaceContainerLowest = Color(0xFF0C1821),
    )
} else {
    lightColorScheme(
        primary = Color(0xFF006F68),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFC4F5EB),
        onPrimaryContainer = Color(0xFF00443F),
        inversePrimary = Color(0xFF72DDD0),
        secondary = Color(0xFF31558C),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFE0EAFF),
        onSecondaryContainer = Color(0xFF193963),
        tertiary = Color(0xFFAD414B),
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFFFFE0DB),
        onTertiaryContainer = Color(0xFF70232C),
        background = Color(0xFFFAF8F5),
        onBackground = Color(0xFF183044),
        surface = Color.White,
        onSurface = Color(0xFF183044),
        surfaceVariant = Color(0xFFEDF3F4),
        onSurfaceVariant = Color(0xFF526571),
        surfaceTint = Color(0xFF006F68),
        inverseSurface = Color(0xFF20333F),
        inverseOnSurface = Color(0xFFF0F5F7),
        error = Color(0xFFBA1A1A),
        onError = Color.White,
        errorContainer = Color(0xFFFFDAD6),
        onErrorContainer = Color(0xFF410002),
        outline = Color(0xFF73868F),
        outlineVariant = Color(0xFFCEDDE0),
        surfaceContainer = Color(0xFFF0F5F5),
        surfaceContainerHigh = Color(0xFFE9F0F1),
        surfaceContainerHighest = Color(0xFFDFE9EC),
        surfaceContainerLow = Color(0xFFF8FAFB),
        surfaceContainerLowest = Color.White,
    )
}

/**
 * Reads the default invitation text from string resources, so it follows the app's locale.
 */
fun defaultInvitationTemplate(context: android.content.Context): String = context.getString(R.string.ui_hola_nombre_te_invitamos_a_evento_el_fecha)

@Composable
fun DateField(
    value: String,
    onChange: (String) -> Unit,
) {
    // An empty or non-ISO value makes selected fall back to today, so the picker opens on today's
    // date instead of failing.
    val context = LocalContext.current
    val today = LocalDate.now()
    val selected = runCatching { LocalDate.parse(value) }.getOrDefault(today)
    // DatePickerDialog counts months from 0, so monthValue 5 is passed as 4 and the callback adds
    // 1 back before building the ISO string.
    OutlinedButton(
        onClick = {
            DatePickerDialog(
                context,
                { _, year, month, day -> onChange(LocalDate.of(year, month + 1, day).toString()) },
                selected.year,
                selected.monthValue - 1,
                selected.dayOfMonth,
            ).show()
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        Icon(painterResource(R.drawable.nav_planning), null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        // A non-blank value that cannot be parsed still shows a date here: today's, through the
        // fallback in selected.
        Text(
            if (value.isBlank()) context.getString(R.string.ui_elegir_fecha_del_evento) else selected.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.forLanguageTag("es"))),
            Modifier.weight(1f),
        )
    }
}

@Composable
fun TimeField(label: String, value: String, onChange: (String) -> Unit) {
    val context = LocalContext.current
    // The picker opens in 24-hour mode. A value without a parsable hour starts at 18, and a value
    // with no colon gets "0" as its minute text.
    OutlinedButton(
        onClick = {
            TimePickerDialog(
                context,
                { _, hour, minute -> onChange(String.format(Locale.ROOT, "%02d:%02d", hour, minute)) },
                value.substringBefore(':').toIntOrNull() ?: 18,
                value.substringAfter(':', "0").toIntOrNull() ?: 0,
                true,
            ).show()
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        // The label and either the stored time or a localized prompt are filled into one format
        // resource.
        Text(context.getString(R.string.ui_label_value, label, value.ifBlank { context.getString(R.string.ui_elegir_hora) }))
    }
}

@Composable
fun ChoiceField(
    label: String,
    value: String,
    choices: List<Pair<String, String>>,
    onChange: (String) -> Unit,
) {
    val textContext = LocalContext.current
    // Menu visibility is remembered across recompositions and cleared both on dismiss and after a
    // pick.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        // The Box anchors the DropdownMenu to the button, so the menu opens at the button's
        // position.
        Box {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            // Shows the label of the first pair whose first element equals value. With no match, a
            // blank value shows the generic select prompt and any other value shows a second
            // fallback string.
            Text(choices.find { it.first == value }?.second ?: if (value.isBlank()) textContext.getString(R.string.select) else textContext.getString(R.string.ex_saved_selection), Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            Icon(painterResource(R.drawable.nav_menu), null, modifier = Modifier.size(18.dp))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each pair is destructured as the stored value, handed to onChange, and the text
            // shown in the menu.
            choices.forEach { (choiceValue, choiceLabel) ->
                DropdownMenuItem(
                    text = { Text(choiceLabel) },
                    onClick = {
                        onChange(choiceValue)
                        expanded = false
                    },
                )
            }
        }
        }
    }
}

@Composable
fun SectionCard(
    title: String,
    detail: String = "",
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card takes its container color from surface and a 1 dp outlineVariant border, so it
    // follows whichever palette torverelColorScheme returned.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(1.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The empty Surface draws a 4 by 26 dp rounded bar in the primary color as an
                // accent beside the title.
                Surface(Modifier.width(4.dp).height(26.dp), shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.primary) {}
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            }
            // Blank detail text is skipped entirely, so no empty line adds an extra 14 dp gap.
            if (detail.isNotBlank()) Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Caller content runs inside the same Column, so its children get the same 20 dp
            // padding and 14 dp spacing as the header.
            content()
        }
    }
}

/**
 * Formats an ISO date as a short Spanish label; input that does not parse is returned unchanged.
 */
fun eventDateLabel(value: String): String = runCatching {
    LocalDate.parse(value).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("es")))
}.getOrDefault(value)

/**
 * Gives the base URL for every share link; both hosts it can return are on the list
 * accessTokenFromInput accepts.
 */
private fun frontendHost(): String = if ("app.example.dev".endsWith(".dev")) "https://dev.frontend.example" else "https://frontend.example"

@Composable
fun QrCode(value: String) {
    val textContext = LocalContext.current
    // Keyed on value, so the QR is encoded and the bitmap filled only when the text changes, not
    // on every recomposition.
    val bitmap = remember(value) {
        // ZXing scales the modules to fill 768 by 768 pixels, with a 2-module quiet zone and
        // medium error correction.
        val size = 768
        val matrix = MultiFormatWriter().encode(
            value,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(
                EncodeHintType.MARGIN to 2,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            ),
        )
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            // Pixels are filled row by row with index = y * size + x, so index 769 is x 1, y 1.
            // Set modules become opaque black and all others opaque white.
            val pixels = IntArray(size * size) { index ->
                val x = index % size
                val y = index / size
                if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
            // The stride equals the width because the array holds whole rows with no padding.
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }
    // The 768 px bitmap is scaled into a full-width area 260 dp high.
    Image(
        bitmap.asImageBitmap(),
        textContext.getString(R.string.ui_codigo_qr_del_enlace_de_acceso),
        modifier = Modifier.fillMaxWidth().height(260.dp),
    )
}

/**
 * The token is URI-encoded into the fragment, so characters such as & or = cannot break the
 * token=... pair.
 */
fun invitationLink(token: String): String = "${frontendHost()}/invite/#token=${Uri.encode(token)}"

fun wallLink(token: String): String = "${frontendHost()}/wall/#token=${Uri.encode(token)}"

/**
 * role comes before token. The parser reads token by name, so the order of the pairs does not
 * matter.
 */
fun managerInvitationLink(token: String): String = "${frontendHost()}/invite/#role=event_manager&token=${Uri.encode(token)}"

fun accessTokenFromInput(context: android.content.Context, value: String): String {
    val source = value.trim()
    if (!source.startsWith("https://")) return source
    val uri = Uri.parse(source)
    require(uri.host in listOf("frontend.example", "dev.frontend.example")) {
        context.getString(R.string.ui_el_enlace_debe_pertenecer_a_torverel)
    }
    // The fragment is re-parsed as the query of a fixed URL so getQueryParameter can read it. For
    // example, a fragment role=event_manager&token=abc yields "abc". encodedFragment keeps the
    // percent-escapes, so decoding happens only once. A missing or empty fragment gives null, and
    // checkNotNull then throws IllegalStateException.
    return checkNotNull(Uri.parse("https://frontend.example/?${uri.encodedFragment ?: ""}").getQueryParameter("token")) {
        context.getString(R.string.ui_el_enlace_no_contiene_un_codigo_de_acceso)
    }
}
