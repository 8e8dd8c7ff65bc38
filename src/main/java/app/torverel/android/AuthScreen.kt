/*
 * Renders the sign-in flow as one composable whose layout depends on state.authStep, a string such
 * as "login", "signup", "forgot", "reset", "confirm", "new_password", "mfa" or "mfa_setup". Any
 * value not listed falls to the else branches. Typed text lives in local Compose state. The step,
 * busy flag, email, resend deadline and required attributes come from TorverelState, and every
 * action goes back through a TorverelViewModel call. For each step, three flags choose the email,
 * password and code fields, and one canSubmit check controls both the button and the keyboard Done
 * action. submit then calls the model method for that step, and PasswordField supplies the
 * show/hide password inputs.
 */
package app.torverel.android

import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun AuthScreen(state: TorverelState, model: TorverelViewModel) {
    val textContext = LocalContext.current
    val step = state.authStep
    // email and name use rememberSaveable, so typed text survives activity recreation. email
    // starts from state.authEmail and is then edited locally; the model only sees it when submit
    // passes it.
    var email by rememberSaveable { mutableStateOf(state.authEmail) }
    var name by rememberSaveable { mutableStateOf("") }
    // password, confirmation, code and attributes are keyed on step, so every step change discards
    // them and the next step starts empty. This keeps a login password or an old code out of later
    // submissions. They use plain remember, so they are not restored after recreation.
    var password by remember(step) { mutableStateOf("") }
    var confirmation by remember(step) { mutableStateOf("") }
    var code by remember(step) { mutableStateOf("") }
    var attributes by remember(step) { mutableStateOf(emptyMap<String, String>()) }
    // now is the clock reading the resend countdown is computed from, and it changes only when the
    // cooldown effect below writes it.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Copies each new non-blank authEmail from the model into the field. A blank value leaves what
    // the user typed in place. Because it is keyed on authEmail, it runs once per distinct value.
    LaunchedEffect(state.authEmail) {
        if (state.authEmail.isNotBlank()) email = state.authEmail
    }
    // Ticks once a second until the resend cooldown ends
    LaunchedEffect(state.resendAt) {
        // The loop restarts whenever resendAt changes. Each pass refreshes now so the countdown
        // label recomputes, then waits a second. The write after the loop makes sure now is at or
        // past resendAt, which lets the remaining seconds reach 0 and enables the resend button.
        while (System.currentTimeMillis() < state.resendAt) { now = System.currentTimeMillis(); delay(1_000) }
        now = System.currentTimeMillis()
    }
    // Back is intercepted only off the login step, where it calls authPage with "login". On login
    // the default back handling applies.
    BackHandler(enabled = step != "login") { model.authPage("login") }

    // forgot has its own title, while reset and new_password share one. Unlisted steps, including
    // login, use the else title.
    val title = when (step) {
        "signup" -> textContext.getString(R.string.auth_crea_tu_cuenta)
        "forgot", "reset", "new_password" -> textContext.getString(if (step == "forgot") R.string.auth_recupera_tu_acceso else R.string.auth_elige_una_nueva_contrasena)
        "confirm" -> textContext.getString(R.string.auth_verifica_tu_correo)
        "mfa", "mfa_setup" -> textContext.getString(R.string.auth_un_paso_mas_para_protegerte)
        else -> textContext.getString(R.string.auth_los_momentos_pasan_los_recuerdos_duran)
    }
    val description = when (step) {
        "signup" -> textContext.getString(R.string.auth_un_lugar_para_reunir_las_fotos_las_personas)
        "forgot" -> textContext.getString(R.string.auth_te_enviaremos_un_codigo_para_elegir_una_contrasena)
        "new_password" -> textContext.getString(R.string.auth_actualiza_tu_contrasena_para_continuar_con_tu_cuenta)
        "reset" -> textContext.getString(R.string.auth_introduce_el_codigo_recibido_por_correo_y_tu)
        "confirm" -> textContext.getString(R.string.auth_introduce_el_codigo_que_hemos_enviado_a_1, state.authEmail)
        "mfa" -> textContext.getString(R.string.auth_introduce_el_codigo_de_tu_autenticador_o_el)
        "mfa_setup" -> textContext.getString(R.string.auth_anade_esta_clave_a_tu_app_de_autenticacion)
        else -> textContext.getString(R.string.auth_entra_en_torverel_para_compartir_tu_proxima_celebracion)
    }
    val shape = RoundedCornerShape(26.dp)
    Surface(shape = shape, color = MaterialTheme.colorScheme.primaryContainer) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(
                            MaterialTheme.colorScheme.primaryContainer,
                            MaterialTheme.colorScheme.secondaryContainer,
                        ),
                    ),
                )
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ) {
                    Icon(
                        painterResource(R.drawable.nav_home),
                        null,
                        Modifier.padding(11.dp).size(24.dp),
                    )
                }
                Text(
                    textContext.getString(R.string.app_name),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            Text(
                title,
                style = MaterialTheme.typography.displaySmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Text(
                description,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
    // The banner appears only while state.pendingCode is non-null; the value itself is never
    // displayed.
    state.pendingCode?.let {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
        ) {
            Row(
                Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(painterResource(R.drawable.nav_guests), null, Modifier.size(22.dp))
                Text(
                    textContext.getString(R.string.auth_tu_invitacion_te_espera_al_entrar),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (step == "login") {
                Text(
                    textContext.getString(R.string.design_auth_login_heading),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The Google button and the divider row exist only on the login step. googleLogin is
            // passed as a function reference and is disabled while busy.
            if (step == "login") {
                OutlinedButton(
                    onClick = model::googleLogin,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                    enabled = !state.busy,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text(textContext.getString(R.string.auth_continuar_con_google))
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    HorizontalDivider(Modifier.weight(1f))
                    Text(
                        textContext.getString(R.string.design_auth_email_alternative),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    HorizontalDivider(Modifier.weight(1f))
                }
            }
            // Each flag decides both whether a field is drawn and whether it counts toward
            // canSubmit. reset needs a code and a new password, new_password needs only a
            // password, and confirm, mfa and mfa_setup need only a code.
            val needsEmail = step in listOf("login", "signup", "forgot")
            val needsPassword = step in listOf("login", "signup", "reset", "new_password")
            val needsCode = step in listOf("confirm", "reset", "mfa", "mfa_setup")
            val emailValid = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
            // On login any non-empty password passes. Every other step that shows a password
            // requires validPassword and an exact match with confirmation. Steps without a
            // password field ignore this value because needsPassword is false.
            val passwordValid = if (step == "login") password.isNotEmpty() else (validPassword(password) && password == confirmation)
            // Every condition must hold: not busy, each needed field valid, and a non-blank value
            // for every required attribute. With no required attributes, all returns true.
            // Example: on confirm with code "12" and not busy, canSubmit is true even when email
            // is invalid, since needsEmail is false.
            val canSubmit = !state.busy && (!needsEmail || emailValid) && (!needsPassword || passwordValid) && (!needsCode || code.isNotBlank()) && state.requiredAuthAttributes.all { !attributes[it].isNullOrBlank() }
            // submit re-checks canSubmit because keyboard Done actions call it directly and bypass
            // the button's enabled flag. Fields hidden on a step are still passed with whatever
            // they hold, which for step-keyed state is the value reset on entering the step. So
            // new_password sends the reset code value and mfa sends the reset password value.
            // Unlisted steps, including login, call nativeLogin.
            val submit: () -> Unit = {
                if (canSubmit) when (step) {
                    "signup" -> model.signUp(email, name, password)
                    "confirm" -> model.confirmSignUp(code)
                    "forgot" -> model.forgotPassword(email)
                    "reset" -> model.resetPassword(code, password)
                    "new_password", "mfa", "mfa_setup" -> model.respondChallenge(code, password, attributes)
                    else -> model.nativeLogin(email, password)
                }
            }
            // The name field appears only on signup and is not part of canSubmit, so it may stay
            // empty.
            if (step == "signup") OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().semantics { contentType = ContentType.PersonFullName }, !state.busy, label = { Text(textContext.getString(R.string.auth_tu_nombre_opcional)) }, singleLine = true, shape = RoundedCornerShape(14.dp))
            // Only forgot ends at the email field, so its IME action is Done, which submits. On
            // login and signup it is Next, which moves focus and leaves onDone unused.
            if (needsEmail) OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth().semantics { contentType = ContentType.EmailAddress }, !state.busy, label = { Text(textContext.getString(R.string.auth_correo_electronico)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = if (step == "forgot") ImeAction.Done else ImeAction.Next), keyboardActions = KeyboardActions(onDone = { submit() }), singleLine = true, shape = RoundedCornerShape(14.dp))
            // The setup key is shown only on mfa_setup and only once the model provides it.
            // SelectionContainer makes the text selectable so it can be copied.
            if (step == "mfa_setup") state.mfaSetupKey?.let { key ->
                Text(textContext.getString(R.string.auth_clave_de_configuracion), style = MaterialTheme.typography.labelLarge)
                SelectionContainer {
                    Text(key, style = MaterialTheme.typography.bodyLarge)
                }
                Text(textContext.getString(R.string.auth_guarda_esta_clave_solo_en_tu_autenticador_no), style = MaterialTheme.typography.bodySmall)
            }
            // Input is reduced to digits and cut to eight characters, so pasting "12 34-56" stores
            // "123456". On reset a password field follows the code, so the action there is Next
            // instead of Done.
            if (needsCode) OutlinedTextField(code, { code = it.filter(Char::isDigit).take(8) }, Modifier.fillMaxWidth(), !state.busy, label = { Text(textContext.getString(R.string.auth_codigo_de_verificacion)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = if (needsPassword) ImeAction.Next else ImeAction.Done), keyboardActions = KeyboardActions(onDone = { submit() }), singleLine = true, shape = RoundedCornerShape(14.dp))
            if (needsPassword) {
                // newPassword is true on every step except login. It switches the autofill content
                // type from Password to NewPassword.
                PasswordField(password, { password = it }, textContext.getString(if (step == "login") R.string.auth_contrasena else R.string.auth_nueva_contrasena), !state.busy, newPassword = step != "login", onDone = submit)
                if (step != "login") {
                    Text(textContext.getString(R.string.auth_value_12_caracteres_como_minimo_con_mayuscula_minuscula_numero), style = MaterialTheme.typography.bodySmall)
                    PasswordField(confirmation, { confirmation = it }, textContext.getString(R.string.auth_repite_la_contrasena), !state.busy, newPassword = true, onDone = submit)
                    // The mismatch warning waits until something is typed into confirmation, so an
                    // empty second field shows no error. canSubmit blocks a mismatch either way.
                    if (confirmation.isNotEmpty() && confirmation != password) {
                        Text(textContext.getString(R.string.auth_las_contrasenas_no_coinciden), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Draws one field per required attribute, stored in attributes under the attribute
            // name. Known names get fixed labels, with given_name and name sharing one. Any other
            // name is shown raw with underscores turned into spaces, e.g. "custom_field" becomes
            // "custom field".
            state.requiredAuthAttributes.forEach { attribute ->
                val label = when (attribute) {
                    "given_name" -> textContext.getString(R.string.auth_nombre)
                    "family_name" -> textContext.getString(R.string.auth_apellidos)
                    "phone_number" -> textContext.getString(R.string.auth_telefono_con_prefijo_internacional)
                    "name" -> textContext.getString(R.string.auth_nombre)
                    "email" -> textContext.getString(R.string.auth_correo_electronico)
                    else -> attribute.replace('_', ' ')
                }
                OutlinedTextField(
                    value = attributes[attribute].orEmpty(),
                    onValueChange = { attributes = attributes + (attribute to it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text(label) },
                    shape = RoundedCornerShape(14.dp),
                )
            }
            Button(
                onClick = submit,
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(14.dp),
            ) {
                // While busy, a small spinner comes before the label, tinted with the button's
                // current content color.
                if (state.busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                }
                Text(
                    when {
                        // busy is checked first, so every step shows the same waiting label during
                        // a request.
                        state.busy -> textContext.getString(R.string.auth_un_momento)
                        step == "signup" -> textContext.getString(R.string.auth_crear_cuenta)
                        step == "confirm" -> textContext.getString(R.string.auth_verificar_correo)
                        step == "forgot" -> textContext.getString(R.string.auth_enviar_codigo)
                        step == "reset" || step == "new_password" -> textContext.getString(R.string.auth_guardar_contrasena)
                        step == "mfa" -> textContext.getString(R.string.auth_verificar_y_entrar)
                        step == "mfa_setup" -> textContext.getString(R.string.auth_activar_verificacion)
                        else -> textContext.getString(R.string.auth_entrar)
                    },
                )
            }
            // Login offers buttons that call authPage with "forgot" and "signup". Every other step
            // gets a button back to login instead.
            if (step == "login") {
                TextButton(onClick = { model.authPage("forgot") }, enabled = !state.busy) {
                    Text(textContext.getString(R.string.auth_he_olvidado_mi_contrasena))
                }
                HorizontalDivider()
                OutlinedButton(
                    onClick = { model.authPage("signup") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !state.busy,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text(textContext.getString(R.string.auth_crear_cuenta))
                }
            } else {
                if (step == "confirm" || step == "reset") {
                    // Remaining cooldown, rounded up to whole seconds. 1,500 ms left gives (1500 +
                    // 999) / 1000 = 2, 1 ms gives 1 and 0 ms gives 0. Well past the deadline the
                    // result can be negative, e.g. -2,000 ms gives -1, which coerceAtLeast raises
                    // to 0.
                    val seconds = ((state.resendAt - now + 999) / 1000).coerceAtLeast(0)
                    TextButton(
                        onClick = { if (step == "confirm") model.resendConfirmation() else model.forgotPassword(state.authEmail) },
                        enabled = !state.busy && seconds == 0L,
                    ) {
                        Text(if (seconds > 0) textContext.getString(R.string.auth_reenviar_codigo_en_1_ss, seconds.toString()) else textContext.getString(R.string.auth_reenviar_codigo))
                    }
                }
                TextButton(onClick = { model.authPage("login") }, enabled = !state.busy) {
                    // signup uses auth_ya_tengo_cuenta, and every other non-login step uses
                    // auth_volver_a_entrar.
                    Text(textContext.getString(
                        if (step == "signup") R.string.auth_ya_tengo_cuenta
                        else R.string.auth_volver_a_entrar,
                    ))
                }
            }
        }
    }
    Text(
        textContext.getString(R.string.design_auth_footer),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Single-line password input whose trailing text button toggles between masked and plain display.
 * reveal is local to each call site, so the password and confirmation fields toggle separately.
 * The IME action is always Done and calls onDone, which AuthScreen wires to submit. The content
 * type tells autofill whether the field holds an existing password or a new one.
 */
@Composable private fun PasswordField(
    value: String, onValue: (String) -> Unit, label: String, enabled: Boolean,
    newPassword: Boolean, onDone: () -> Unit,
) {
    val textContext = LocalContext.current
    var reveal by remember { mutableStateOf(false) }
    OutlinedTextField(
        value, onValue, Modifier.fillMaxWidth().semantics { contentType = if (newPassword) ContentType.NewPassword else ContentType.Password }, enabled, label = { Text(label) },
        trailingIcon = {
            TextButton({ reveal = !reveal }) {
                Text(textContext.getString(if (reveal) R.string.auth_ocultar else R.string.auth_mostrar), style = MaterialTheme.typography.labelSmall)
            }
        },
        visualTransformation = if (reveal) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }), singleLine = true, shape = RoundedCornerShape(14.dp),
    )
}

/**
 * Auth screen launcher icon, padded by 10.dp and displayed at 24.dp.
 */
internal val launcherIcon: @Composable () -> Unit = @Composable {
    // painterResource is itself composable, so it is read inside the lambda. The null content
    // description marks the icon as decorative for accessibility services.
    val painter = painterResource(R.drawable.ic_launcher_monochrome)
    Icon(
        painter = painter,
        contentDescription = null,
        modifier = Modifier
            .padding(10.dp)
            .size(24.dp)
    )
}
