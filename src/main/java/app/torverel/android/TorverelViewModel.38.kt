package app.torverel.android

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun validateEventBasics(context: Context, title: String, date: String, timezone: String, startTime: String) {
    // Only the emptiness check uses the trimmed title. The 160-character limit counts surrounding
    // spaces too.
    if (title.trim().isEmpty() || title.length > 160) throw IllegalArgumentException(context.getString(R.string.event_escribe_un_titulo_de_entre_1_y_160))
    if (runCatching { LocalDate.parse(date) }.isFailure) throw IllegalArgumentException(context.getString(R.string.event_elige_una_fecha_valida_con_el_calendario))
    if (runCatching { ZoneId.of(timezone) }.isFailure) throw IllegalArgumentException(context.getString(R.string.event_elige_una_zona_horaria_valida_por_ejemplo_europe))
    // A blank start time is allowed. Otherwise it must be 24-hour HH:mm: "09:05" passes, while
    // "9:05" and "24:00" fail.
    if (startTime.isNotBlank() && !Regex("(?:[01]\\d|2[0-3]):[0-5]\\d").matches(startTime)) throw IllegalArgumentException(context.getString(R.string.event_elige_una_hora_valida))
}

/**
 * The first failing field throws, and later fields are not checked. Answers whose ids match no
 * field are ignored.
 */
internal fun validateRsvpAnswers(context: Context, fields: List<TorverelModule>, answers: Map<String, String>) {
    fields.forEach { field ->
        val value = answers[field.id].orEmpty().trim()
        if (field.required && value.isEmpty()) throw IllegalArgumentException(context.getString(R.string.event_completa_la_pregunta_obligatoria_1_s, field.title))
        if (value.length > 500) throw IllegalArgumentException(context.getString(R.string.event_la_respuesta_a_1_s_supera_los_500, field.title))
        // Select answers must match an option exactly after trimming, including case.
        if (value.isNotEmpty() && field.fieldType == "select" && value !in field.options) throw IllegalArgumentException(context.getString(R.string.event_selecciona_una_opcion_valida_para_1_s, field.title))
        // "NaN" and "Infinity" parse as doubles but are not finite, so they are rejected.
        if (value.isNotEmpty() && field.fieldType == "number" && value.toDoubleOrNull()?.isFinite() != true) throw IllegalArgumentException(context.getString(R.string.event_escribe_un_numero_valido_en_1_s, field.title))
    }
}

/**
 * The role "manager" is read as "event_manager", so events and members compare roles by one value.
 */
internal fun canonicalRole(role: String) = if (role == "manager") "event_manager" else role

/**
 * A missing id throws JSONException. Missing limits become -1, which keeps them apart from an
 * explicit 0.
 */
internal fun JSONObject.event(role: String): TorverelEvent {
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
        raw = this,
    )
}
/**
 * Each event carries its own role, which goes through canonicalRole in event().
 */
internal fun JSONArray?.events() = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let { it.event(it.optString("role")) }
}
/**
 * Public viewers always see every item as ready and wall-visible, whatever the server's status and
 * wallVisible values say.
 */
internal fun JSONArray?.media(publicViewer: Boolean = false) = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        TorverelMedia(
            id = it.getString("id"),
            type = it.textField("type"),
            status = if (publicViewer) "ready" else it.textField("status"),
            url = it.textField("url").takeIf(String::isNotBlank),
            thumbnailUrl = it.textField("thumbnailUrl").takeIf(String::isNotBlank),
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
 * A JSON null would otherwise come back from optString as the text "null". Here it becomes ""
 * instead, so the takeIf(String::isNotBlank) checks above turn it into a Kotlin null.
 */
private fun JSONObject.textField(field: String): String = if (isNull(field)) "" else optString(field)
internal fun JSONArray?.styles() = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        // The ETA is null when absent, null, zero, negative or non-numeric (optInt gives 0 for
        // those), so the UI never shows a zero or negative wait.
        TorverelStyle(it.getString("id"), it.optString("name"), it.optString("description"), it.optString("emoji"), if (it.has("etaSeconds") && !it.isNull("etaSeconds")) it.optInt("etaSeconds").takeIf { seconds -> seconds > 0 } else null)
    }
}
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
    TorverelGuest(
        name = invitation?.optString("guestName").orEmpty(),
        attendance = response?.optString("attending").orEmpty(),
        plusOnes = response?.optInt("plusOnes") ?: 0,
        invitationId = invitation?.optString("id").orEmpty(),
        dietaryRestrictions = response?.optString("dietaryRestrictions").orEmpty(),
        message = response?.optString("message").orEmpty(),
        registeredCompanions = response?.optInt("registeredCompanions") ?: 0,
        rsvpAnswers = custom?.keys()?.asSequence()?.associateWith { key -> custom.optString(key) }.orEmpty(),
    )
}
internal fun JSONArray?.invitations() = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        TorverelInvitation(
            id = it.getString("id"),
            guestName = it.optString("guestName"),
            maxPlusOnes = it.optInt("maxPlusOnes"),
            tableNumber = it.optString("tableNumber"),
            claimed = it.optString("claimedBy").isNotBlank(),
            revoked = it.optString("revokedAt").isNotBlank(),
            registeredCompanions = it.optInt("registeredCompanions"),
            principalInvitationId = it.optString("principalInvitationId"),
            contactPhone = it.optString("contactPhone"),
            initials = it.optString("initials"),
            claimedBy = it.optString("claimedBy"),
        )
    }
}
internal fun JSONArray?.members() = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let { TorverelMember(it.optString("userId"), canonicalRole(it.optString("role")), it.optString("status"), it.optString("displayName")) }
}
internal fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map { optString(it) }
internal fun JSONArray?.modules(kind: String) = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        // Each module kind stores its heading under a different key: venues use "name",
        // rsvp-fields use "label", and everything else uses "title".
        val rawTitle = if (kind == "venues") "name" else if (kind == "rsvp-fields") "label" else "title"
        TorverelModule(
            id = it.getString("id"),
            title = it.optString(rawTitle),
            description = it.optString(if (kind == "venues") "address" else if (kind == "details") "content" else "description"),
            mapUrl = it.optString("mapUrl"),
            startTime = it.optString("startTime"),
            endTime = it.optString("endTime"),
            items = it.optJSONArray("items").strings(),
            fieldType = it.optString("type", "text"),
            required = it.optBoolean("required"),
            options = it.optJSONArray("options").strings(),
            order = it.optInt("order"),
            raw = it,
        )
    }
}.sortedBy { it.order }
internal fun JSONArray?.packs(context: Context) = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let {
        TorverelPack(
            id = it.getString("id"),
            kind = it.optString("kind"),
            name = it.optString("name"),
            price = it.quote(context, "amount", "currency"),
            unitValue = it.optInt("unitValue"),
            planId = it.optString("planId").let { planId -> if (planId == "null") "" else planId },
            amount = if (it.has("amount") && !it.isNull("amount")) it.optLong("amount") else null,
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
        TorverelOrder(
            id = it.getString("id"),
            kind = it.optString("kind"),
            status = it.optString("status"),
            packId = it.optString("packId").let { packId -> if (packId == "null") "" else packId },
            planId = it.optString("planId").let { planId -> if (planId == "null") "" else planId },
            quantity = it.optInt("quantity", 1),
            units = it.optInt("units"),
            price = it.quote(context, "quotedAmount", "quotedCurrency"),
            createdAt = it.optString("createdAt"),
            resolvedAt = it.optString("resolvedAt"),
            packName = it.optString("packName"),
        )
    }
}
internal fun JSONArray?.supportRequests() = if (this == null) emptyList() else (0 until length()).map { index ->
    getJSONObject(index).let { TorverelSupportRequest(it.getString("id"), it.optString("kind"), it.optString("message"), it.optString("requestedDate"), it.optString("status"), it.optString("resolutionMessage")) }
}

// Amounts arrive in cents; a missing amount shows the pending-quote text.
private fun JSONObject.quote(context: Context, amountKey: String, currencyKey: String): String {
    // An absent key and an explicit JSON null both count as no amount and show the pending-quote
    // text instead of a price.
    if (isNull(amountKey) || !has(amountKey)) return context.getString(R.string.event_cotizacion_pendiente)
    // Cents become units here. For example, 1999 becomes 19.99 and is printed as "19,99 EUR",
    // because the es-ES locale uses a comma for decimals.
    val amount = optLong(amountKey) / 100.0
    // On Android, optString turns a JSON null into the text "null". That text is dropped so only
    // the amount is shown.
    val currency = optString(currencyKey).takeUnless { it == "null" }.orEmpty()
    return String.format(Locale.forLanguageTag("es-ES"), "%.2f %s", amount, currency)
}
