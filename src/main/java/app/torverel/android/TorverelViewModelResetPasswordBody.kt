/*
 * Completes a password reset by checking the new password, confirming the code through Cognito,
 * then returning to the login step with a notice.
 */
package app.torverel.android

import kotlinx.coroutines.flow.update

internal suspend fun TorverelViewModel.resetPasswordBody(password: String, code: String) {
    require(validPassword(password)) { application.getString(R.string.event_la_nueva_contrasena_no_cumple_los_requisitos) }
    // The code is trimmed, and the username is the email already held in state.
    io { CognitoAuth.call(application, "ConfirmForgotPassword", CognitoAuth.clientBody().put("Username", mutable.value.authEmail).put("ConfirmationCode", code.trim()).put("Password", password)) }
    mutable.update { it.copy(authStep = "login", notice = application.getString(R.string.event_contrasena_actualizada_ya_puedes_entrar)) }
}
