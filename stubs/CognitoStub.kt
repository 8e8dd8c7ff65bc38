// Stand-in for the Cognito user pool (the JSON operations CognitoAuth sends) and its hosted sign-in
// (/oauth2/authorize and the PKCE /oauth2/token exchange). In memory; codes it "sends" go to stdout.
package app.torverel.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class StubUser(val id: String, val email: String, val name: String)

class CognitoStub(val clientId: String = "torverel-dev-client") {
    private class Account(val id: String, val email: String, var name: String, var password: String?, var confirmed: Boolean) {
        var code: String? = null
        var resetCode: String? = null
        var resetRequired = false
        var newPassword: List<String>? = null
        var mfa: String? = null
        var secret: String? = null
    }
    private class Pending(val email: String, val challenge: String, var session: String = "") {
        var code: String? = null
        var secret: String? = null
        var verified = false
    }
    private class Grant(val email: String, val challenge: String, val redirect: String)
    private class Failure(val type: String, message: String) : Exception(message)

    private val users = HashMap<String, Account>()
    private val accessTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private val sessions = HashMap<String, Pending>()
    private val grants = HashMap<String, Grant>()
    private val codes = HashMap<String, String>()
    private val random = SecureRandom()

    @Synchronized fun userForAccessToken(token: String): StubUser? =
        accessTokens[token]?.let(users::get)?.let { StubUser(it.id, it.email, it.name) }

    /** Last code sent to this user (confirmation, password reset or SMS MFA). */
    @Synchronized fun lastCode(email: String): String? = codes[key(email)]

    @Synchronized fun createUser(email: String, password: String, name: String = "", confirmed: Boolean = true): StubUser =
        Account(UUID.randomUUID().toString(), key(email), name, password, confirmed).also { users[it.email] = it }
            .let { StubUser(it.id, it.email, it.name) }

    /** Next sign-in answers NEW_PASSWORD_REQUIRED asking for these attributes (e.g. "name"). */
    @Synchronized fun requireNewPassword(email: String, vararg attributes: String) { account(email).newPassword = attributes.toList() }

    @Synchronized fun requirePasswordReset(email: String) { account(email).resetRequired = true }

    /** kind: "SMS_MFA", "SOFTWARE_TOKEN_MFA" (a secret is made if none) or "MFA_SETUP"; null turns MFA off. */
    @Synchronized fun requireMfa(email: String, kind: String?) {
        account(email).apply { mfa = kind; if (kind == "SOFTWARE_TOKEN_MFA" && secret == null) secret = newSecret() }
    }

    /** Current authenticator code of the user's secret, or of the secret of an MFA set-up in progress. */
    @Synchronized fun totp(email: String): String? =
        (users[key(email)]?.secret ?: sessions.values.lastOrNull { it.email == key(email) && it.secret != null }?.secret)
            ?.let { totpAt(it, System.currentTimeMillis() / 30_000) }

    /** Tokens as in an AuthenticationResult, for tests that skip the sign-in screens. */
    @Synchronized fun signIn(email: String): JSONObject = tokens(account(email), true)

    fun handle(exchange: HttpExchange) {
        val target = exchange.requestHeaders.getFirst("X-Amz-Target").orEmpty()
        val answer = try {
            if (exchange.requestMethod != "POST" || !target.startsWith(PREFIX)) throw Failure("UnknownOperationException", target)
            operation(target.removePrefix(PREFIX), JSONObject(exchange.requestBody.readBytes().decodeToString()))
        } catch (failure: Failure) {
            JSONObject().put("__type", failure.type).put("message", failure.message)
        } catch (failure: JSONException) {
            JSONObject().put("__type", "SerializationException").put("message", failure.message)
        }
        sendStub(exchange, if (answer.has("__type")) 400 else 200, answer.toString(), "application/x-amz-json-1.1")
    }

    fun hosted(exchange: HttpExchange, path: String) = when (path) {
        "/oauth2/authorize" -> authorize(exchange)
        "/oauth2/token" -> exchangeCode(exchange)
        else -> sendStub(exchange, 404, JSONObject().put("error", "not_found").toString())
    }

    @Synchronized private fun operation(name: String, body: JSONObject): JSONObject {
        if (name != "AssociateSoftwareToken" && name != "VerifySoftwareToken" && body.optString("ClientId") != clientId)
            fail("ResourceNotFoundException", "User pool client does not exist.")
        val username = body.optString("Username")
        return when (name) {
            "SignUp" -> signUp(body)
            "ConfirmSignUp" -> account(username).run {
                if (confirmed) fail("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED")
                checkCode(code, body.optString("ConfirmationCode"))
                confirmed = true; code = null
                JSONObject()
            }
            "ResendConfirmationCode" -> account(username).run {
                if (confirmed) fail("InvalidParameterException", "User is already confirmed.")
                code = send(this, "confirmation")
                delivery(email)
            }
            "ForgotPassword" -> {
                users[key(username)]?.let { it.resetCode = send(it, "password reset") }
                delivery(key(username))
            }
            "ConfirmForgotPassword" -> account(username).run {
                checkCode(resetCode, body.optString("ConfirmationCode"))
                password = checkPassword(body.optString("Password"))
                resetCode = null; resetRequired = false; confirmed = true
                JSONObject()
            }
            "InitiateAuth" -> initiate(body)
            "RespondToAuthChallenge" -> respond(body)
            "AssociateSoftwareToken" -> pending(body.optString("Session"), "MFA_SETUP").run {
                secret = newSecret()
                JSONObject().put("SecretCode", secret).put("Session", renew(this))
            }
            "VerifySoftwareToken" -> pending(body.optString("Session"), "MFA_SETUP").run {
                val key = secret ?: fail("InvalidParameterException", "Call AssociateSoftwareToken first.")
                if (!totpMatches(key, body.optString("UserCode"))) fail("EnableSoftwareTokenMFAException", "Code mismatch")
                verified = true
                JSONObject().put("Status", "SUCCESS").put("Session", renew(this))
            }
            else -> fail("UnknownOperationException", name)
        }
    }

    private fun signUp(body: JSONObject): JSONObject {
        val email = key(body.optString("Username"))
        val list = body.optJSONArray("UserAttributes") ?: JSONArray()
        // Only the "name" attribute is kept from UserAttributes and the email comes from Username;
        // the real SignUp stores every attribute it is given, where this stub drops the rest.
        val attributes = (0 until list.length()).associate { list.getJSONObject(it).run { optString("Name") to optString("Value") } }
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail("InvalidParameterException", "Invalid email address format.")
        if (email in users) fail("UsernameExistsException", "An account with the given email already exists.")
        val account = Account(UUID.randomUUID().toString(), email, attributes["name"].orEmpty(), checkPassword(body.optString("Password")), false)
        users[email] = account
        account.code = send(account, "confirmation")
        return delivery(email).put("UserConfirmed", false).put("UserSub", account.id)
    }

    private fun initiate(body: JSONObject): JSONObject {
        val parameters = body.optJSONObject("AuthParameters") ?: JSONObject()
        return when (body.optString("AuthFlow")) {
            "USER_PASSWORD_AUTH" -> {
                val account = users[key(parameters.optString("USERNAME"))] ?: fail("UserNotFoundException", "User does not exist.")
                if (account.password == null || account.password != parameters.optString("PASSWORD")) fail("NotAuthorizedException", "Incorrect username or password.")
                if (!account.confirmed) fail("UserNotConfirmedException", "User is not confirmed.")
                if (account.resetRequired) fail("PasswordResetRequiredException", "Password reset required for the user")
                next(account, account.newPassword != null)
            }
            "REFRESH_TOKEN_AUTH" -> {
                val account = refreshTokens[parameters.optString("REFRESH_TOKEN")]?.let(users::get) ?: fail("NotAuthorizedException", "Invalid Refresh Token")
                JSONObject().put("AuthenticationResult", tokens(account, false)).put("ChallengeParameters", JSONObject())
            }
            else -> fail("InvalidParameterException", "Unsupported AuthFlow")
        }
    }

    private fun next(account: Account, askPassword: Boolean): JSONObject {
        val challenge = if (askPassword) "NEW_PASSWORD_REQUIRED" else account.mfa
            ?: return JSONObject().put("AuthenticationResult", tokens(account, true)).put("ChallengeParameters", JSONObject())
        val pending = Pending(account.email, challenge)
        val parameters = JSONObject().put("USER_ID_FOR_SRP", account.email)
        when (challenge) {
            "NEW_PASSWORD_REQUIRED" -> parameters
                .put("requiredAttributes", JSONArray(account.newPassword.orEmpty().map { "userAttributes.$it" }).toString())
                .put("userAttributes", JSONObject().put("email", account.email).toString())
            "SMS_MFA" -> {
                pending.code = send(account, "SMS MFA")
                // The destination is always this fixed masked number, because the stub keeps no
                // phone number, whereas Cognito reports a masked form of the user's actual phone
                // number here.
                parameters.put("CODE_DELIVERY_DELIVERY_MEDIUM", "SMS").put("CODE_DELIVERY_DESTINATION", "+*******0000")
            }
            "MFA_SETUP" -> parameters.put("MFAS_CAN_SETUP", "[\"SOFTWARE_TOKEN_MFA\"]")
        }
        return JSONObject().put("ChallengeName", challenge).put("Session", renew(pending)).put("ChallengeParameters", parameters)
    }

    private fun respond(body: JSONObject): JSONObject {
        val name = body.optString("ChallengeName")
        val pending = pending(body.optString("Session"), name)
        val account = users.getValue(pending.email)
        val answers = body.optJSONObject("ChallengeResponses") ?: JSONObject()
        if (key(answers.optString("USERNAME")) != account.email) fail("NotAuthorizedException", "Invalid session for the user.")
        when (name) {
            "NEW_PASSWORD_REQUIRED" -> {
                val password = checkPassword(answers.optString("NEW_PASSWORD"))
                val missing = account.newPassword.orEmpty().filter { answers.optString("userAttributes.$it").isBlank() }
                if (missing.isNotEmpty()) fail("InvalidParameterException", "Missing required attributes: $missing")
                account.password = password
                answers.optString("userAttributes.name").takeIf { it.isNotBlank() }?.let { account.name = it }
                account.newPassword = null
                sessions.remove(pending.session)
                return next(account, false)
            }
            "SMS_MFA" -> if (answers.optString("SMS_MFA_CODE").trim() != pending.code) fail("CodeMismatchException", "Invalid code received for user")
            "SOFTWARE_TOKEN_MFA" -> if (!totpMatches(account.secret.orEmpty(), answers.optString("SOFTWARE_TOKEN_MFA_CODE")))
                fail("CodeMismatchException", "Invalid code received for user")
            "MFA_SETUP" -> {
                if (!pending.verified) fail("InvalidParameterException", "Verify the software token first.")
                account.secret = pending.secret; account.mfa = "SOFTWARE_TOKEN_MFA"
            }
            else -> fail("InvalidParameterException", "Unsupported challenge $name")
        }
        sessions.remove(pending.session)
        return JSONObject().put("AuthenticationResult", tokens(account, true)).put("ChallengeParameters", JSONObject())
    }

    /**
     * No sign-in page is shown, unlike the Cognito hosted UI: the stub redirects at once with a
     * code. It signs in as login_hint, or as a new random address when login_hint is absent or
     * blank, and creates a confirmed, password-less account if none exists. cancel=1 returns
     * error=access_denied instead.
     */
    @Synchronized private fun authorize(exchange: HttpExchange) {
        val query = form(exchange.requestURI.rawQuery)
        val redirect = query["redirect_uri"].orEmpty()
        if (query["response_type"] != "code" || query["client_id"] != clientId || redirect.isBlank() ||
            query["code_challenge_method"] != "S256" || query["code_challenge"].isNullOrBlank()
        ) return sendStub(exchange, 400, JSONObject().put("error", "invalid_request").toString())
        val answer = if (query["cancel"] == "1") "error=access_denied" else {
            val email = key(query["login_hint"]?.takeIf { it.isNotBlank() } ?: "google-${UUID.randomUUID().toString().take(8)}@gmail.example")
            val account = users.getOrPut(email) { Account(UUID.randomUUID().toString(), email, email.substringBefore('@'), null, true) }
            val code = token()
            grants[code] = Grant(account.email, query.getValue("code_challenge"), redirect)
            println("[hosted] Google sign-in as ${account.email}")
            "code=" + encode(code)
        }
        val state = query["state"]?.let { "&state=" + encode(it) }.orEmpty()
        exchange.responseHeaders.set("Location", redirect + (if ('?' in redirect) "&" else "?") + answer + state)
        sendStub(exchange, 302, null)
    }

    @Synchronized private fun exchangeCode(exchange: HttpExchange) {
        val body = form(exchange.requestBody.readBytes().decodeToString())
        val grant = body["code"]?.let(grants::remove)
        // Only the authorization_code grant is handled here, while the real Cognito token endpoint
        // also takes grant_type=refresh_token. Each code can be used only once, since it is
        // removed from grants before the checks run.
        val valid = exchange.requestMethod == "POST" && body["grant_type"] == "authorization_code" && body["client_id"] == clientId &&
            grant != null && grant.redirect == body["redirect_uri"] && s256(body["code_verifier"].orEmpty()) == grant.challenge
        if (!valid || grant == null) return sendStub(exchange, 400, JSONObject().put("error", "invalid_grant").toString())
        val tokens = tokens(users.getValue(grant.email), true)
        sendStub(exchange, 200, JSONObject().put("access_token", tokens["AccessToken"]).put("id_token", tokens["IdToken"])
            .put("refresh_token", tokens["RefreshToken"]).put("expires_in", 3600).put("token_type", "Bearer").toString())
    }

    /**
     * AccessToken, IdToken and RefreshToken are random opaque strings rather than signed JWTs, so
     * clients cannot decode claims from them. The stub also never expires them despite ExpiresIn
     * 3600, since userForAccessToken looks tokens up with no time check.
     */
    private fun tokens(account: Account, refresh: Boolean) = JSONObject()
        .put("AccessToken", token().also { accessTokens[it] = account.email })
        .put("IdToken", token()).put("ExpiresIn", 3600).put("TokenType", "Bearer")
        .also { if (refresh) it.put("RefreshToken", token().also { value -> refreshTokens[value] = account.email }) }

    private fun account(username: String) = users[key(username)] ?: fail("UserNotFoundException", "User does not exist.")

    private fun pending(session: String, challenge: String) =
        sessions[session]?.takeIf { it.challenge == challenge } ?: fail("NotAuthorizedException", "Invalid session for the user, session is expired.")

    private fun renew(pending: Pending): String {
        sessions.remove(pending.session)
        pending.session = token()
        sessions[pending.session] = pending
        return pending.session
    }

    private fun send(account: Account, kind: String): String {
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[account.email] = code
        println("[cognito] $kind code for ${account.email}: $code")
        return code
    }

    private fun checkCode(expected: String?, given: String) {
        if (expected == null) fail("ExpiredCodeException", "Invalid code provided, please request a code again.")
        if (given.trim() != expected) fail("CodeMismatchException", "Invalid verification code provided, please try again.")
    }

    private fun checkPassword(value: String): String {
        val valid = value.length >= 12 && value.any(Char::isUpperCase) && value.any(Char::isLowerCase) &&
            value.any(Char::isDigit) && value.any { !it.isLetterOrDigit() && !it.isWhitespace() }
        return if (valid) value else fail("InvalidPasswordException", "Password did not conform with policy")
    }

    private fun delivery(email: String) = JSONObject().put("CodeDeliveryDetails", JSONObject()
        .put("Destination", email.take(1) + "***@" + email.substringAfter('@')).put("DeliveryMedium", "EMAIL").put("AttributeName", "email"))

    private fun newSecret() = String(CharArray(32) { BASE32[random.nextInt(32)] })

    private fun totpMatches(secret: String, code: String) =
        (-1..1).any { totpAt(secret, System.currentTimeMillis() / 30_000 + it) == code.trim() }

    // RFC 6238 (HMAC-SHA1, 30 s, 6 digits) over the base32 secret.
    private fun totpAt(secret: String, step: Long): String {
        val key = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (char in secret.uppercase()) {
            val digit = BASE32.indexOf(char)
            if (digit < 0) continue
            buffer = (buffer shl 5) or digit
            bits += 5
            if (bits >= 8) { bits -= 8; key.write((buffer shr bits) and 0xff) }
        }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val offset = hash.last().toInt() and 15
        val value = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        return "%06d".format(value % 1_000_000)
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun s256(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun form(text: String?) = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
    private fun key(username: String) = username.trim().lowercase()
    private fun fail(type: String, message: String): Nothing = throw Failure(type, message)

    private companion object {
        const val PREFIX = "AWSCognitoIdentityProviderService."
        const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    }
}
