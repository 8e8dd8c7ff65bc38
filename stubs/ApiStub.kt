// Stand-in for the Torverel API (behind BuildConfig.API_BASE_URL): the routes the app calls, kept in memory.
// It stores what it is sent and answers from that; roles come from who created or claimed what; uploads and
// AI jobs are processed at once (a job's result is a copy of its source). Media bytes are served from /api/files/<id>.
package app.torverel.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Answered as `{"error":{"code","message"}}` with [status]. */
class ApiError(val status: Int, val code: String, message: String = code.replace('_', ' ')) : Exception(message)

/**
 * In-process hooks: the store below is public (lock the stub, `synchronized(api) { ... }`, when a test changes it
 * while the server runs); [uploadsClosed] makes an event refuse uploads; [holdAiJobs] keeps new AI jobs "queued"
 * until [finishJobs]; [pageSize] sets every page's length; [newEventStatus] is the status of a created event.
 */
class ApiStub(private val users: (String) -> StubUser?) {
    class Upload(val mediaId: String, val eventId: String, val userId: String, val sizeBytes: Long, val sha256: String) {
        /** "reserved", then "completed"; tests may set "cancelled" or "expired". */
        var state = "reserved"
        var bytes: ByteArray? = null
    }

    val events = LinkedHashMap<String, JSONObject>()
    /** eventId -> (userId -> "event_manager" | "guest"); the owner is the event manager named by the event's ownerId. */
    val roles = HashMap<String, LinkedHashMap<String, String>>()
    /** userId -> display name, as last seen on a signed request. */
    val names = HashMap<String, String>()
    val invitations = LinkedHashMap<String, JSONObject>()
    /** guest invitation token -> invitation id (one live token per invitation). */
    val invitationTokens = HashMap<String, String>()
    /** invitation id -> RSVP. */
    val rsvps = HashMap<String, JSONObject>()
    /** manager invitation token -> {id, eventId, createdBy, claimedBy}. */
    val managerInvitations = HashMap<String, JSONObject>()
    /** Content modules of every kind (venues, details, menus, rsvp-fields), each with eventId and kind. */
    val modules = LinkedHashMap<String, JSONObject>()
    val media = LinkedHashMap<String, JSONObject>()
    /** file id (a media id or an account export) -> (MIME type, bytes). */
    val files = HashMap<String, Pair<String, ByteArray>>()
    /** "eventId|userId|idempotencyKey" -> reservation. */
    val uploads = HashMap<String, Upload>()
    val jobs = LinkedHashMap<String, JSONObject>()
    val orders = LinkedHashMap<String, JSONObject>()
    val requests = LinkedHashMap<String, JSONObject>()
    val wallTokens = HashMap<String, String>()
    /** userId -> last account export. */
    val exports = HashMap<String, JSONObject>()
    val deletedAccounts = mutableSetOf<String>()
    val uploadsClosed = mutableSetOf<String>()
    var pageSize = 30
    var newEventStatus = "draft"
    var aiEnabled = true
    var holdAiJobs = false

    /** Catalogue served by /plans, /packs and /styles (the app sends none of it); tests may replace it. */
    val plans = mutableListOf(obj("id" to "basic", "name" to "Basic", "guestLimit" to 150, "mediaLimit" to 1000, "aiLimit" to 20,
        "retentionDays" to 90, "amount" to 0, "currency" to "EUR", "beta" to false, "modules" to JSONArray(MODULES)))
    val packs = mutableListOf(obj("id" to "guests-50", "kind" to "guest_pack", "name" to "Guests +50", "unitValue" to 50, "amount" to 1500, "currency" to "EUR"))
    val styles = mutableListOf(obj("id" to "watercolor", "name" to "Watercolor", "description" to "Soft watercolor strokes", "emoji" to "\uD83C\uDFA8", "etaSeconds" to 5))

    private val guestImports = HashMap<String, JSONArray>()
    private val jobKeys = HashMap<String, String>()
    private val random = SecureRandom()
    private val routes = mutableListOf<Triple<String, List<String>, Call.() -> Any?>>()

    inner class Call(val exchange: HttpExchange, val method: String, val path: List<String>) {
        var p: List<String> = emptyList()
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
        val body: JSONObject by lazy {
            val text = bytes.decodeToString()
            if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (e: JSONException) { throw ApiError(400, "invalid_json") }
        }
        private val user: StubUser? by lazy {
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
                ?.let(users)?.also { names[it.id] = it.name.ifBlank { it.email } }
        }
        val me: StubUser get() = user ?: throw ApiError(401, "unauthorized", "missing or unknown bearer token")
        val base = "http://${exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:8790"}/api"
    }

    fun handle(exchange: HttpExchange, path: String) {
        val segments = path.substringBefore('?').split('/').filter { it.isNotEmpty() }.map(::decode)
        val call = Call(exchange, exchange.requestMethod.uppercase(), segments)
        val (status, type, out) = try {
            val result = synchronized(this) {
                val route = routes.firstOrNull { (method, pattern, _) ->
                    method == call.method && pattern.size == segments.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == segments[it] }
                } ?: throw ApiError(404, "not_found", "no route ${call.method} $path")
                call.p = segments.filterIndexed { index, _ -> route.second[index] == "*" }
                route.third(call)
            }
            when (result) {
                is JSONObject -> Triple(200, JSON, result.toString().toByteArray())
                is Pair<*, *> -> Triple(200, result.first as String, result.second as ByteArray)
                else -> Triple(204, JSON, null)
            }
        } catch (e: Exception) {
            val error = e as? ApiError ?: if (e is JSONException) ApiError(400, "invalid_request", e.message ?: "")
                else ApiError(500, "internal", e.toString()).also { e.printStackTrace() }
            Triple(error.status, JSON, obj("error" to obj("code" to error.code, "message" to error.message)).toString().toByteArray())
        }
        if (out != null) exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, out?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        if (out != null && out.isNotEmpty()) exchange.responseBody.use { it.write(out) }
        exchange.close()
    }

    /** Completes every queued AI job (see [holdAiJobs]). */
    fun finishJobs() = synchronized(this) { jobs.values.filter { it.optString("status") == "queued" }.forEach(::finishJob) }

    private fun route(spec: String, handler: Call.() -> Any?) {
        routes += Triple(spec.substringBefore(' '), spec.substringAfter(' ').split('/').filter { it.isNotEmpty() }, handler)
    }

    init {
        // Account
        route("GET /me") { val u = me; obj("user" to obj("id" to u.id, "email" to u.email, "name" to u.name, "displayName" to names[u.id])) }
        route("DELETE /me") {
            val id = me.id
            deletedAccounts += id
            events.values.filter { it.optString("ownerId") == id }.map { it.getString("id") }.forEach { events.remove(it); roles.remove(it) }
            roles.values.forEach { it.remove(id) }
            null
        }
        route("POST /account/export") {
            val u = me
            val fileId = newId()
            val document = obj("user" to obj("id" to u.id, "email" to u.email, "name" to u.name), "createdAt" to now(),
                "events" to JSONArray(myEvents(u.id)), "media" to JSONArray(media.values.filter { it.optString("ownerId") == u.id }))
            files[fileId] = "application/json" to document.toString(2).toByteArray()
            val export = obj("status" to "ready", "requestedAt" to now(), "fileId" to fileId)
            exports[u.id] = export
            obj("export" to export, "status" to "ready")
        }
        route("GET /account/export") {
            val u = me
            val export = exports[u.id]
            val (items, next) = slice(media.values.filter { it.optString("ownerId") == u.id && hasFile(it) }, "mediaCursor", minOf(pageSize, 30))
            obj("status" to (export?.optString("status") ?: "none"), "requestedAt" to export?.optString("requestedAt"),
                "downloadUrl" to export?.let { "$base/files/${it.getString("fileId")}" }, "nextMediaCursor" to next,
                "mediaDownloads" to JSONArray(items.map { obj("mediaId" to it.getString("id"), "fileName" to it.optString("fileName"),
                    "mimeType" to it.optString("mimeType"), "downloadUrl" to "$base/files/${it.getString("id")}") }))
        }

        // Catalogue
        route("GET /plans") { me; page(plans) }
        route("GET /packs") { me; page(packs) }
        route("GET /styles") { me; page(styles) }

        // Events
        route("GET /events") { page(myEvents(me.id)) }
        route("POST /events") {
            val u = me
            val b = body
            val planId = b.optString("planId")
            val plan = if (planId.isBlank()) null else plans.firstOrNull { it.optString("id") == planId } ?: throw ApiError(409, "plan_unavailable")
            val e = copy(b)
            PROTECTED.forEach { e.remove(it) }
            listOf("location", "description", "startTime", "theme", "coverMediaId", "messageTemplate").forEach { if (!e.has(it)) e.put(it, "") }
            if (!e.has("modules")) e.put("modules", JSONArray())
            val id = newId()
            e.put("id", id).put("ownerId", u.id).put("status", newEventStatus).put("createdAt", now()).put("planId", planId)
                .put("modulesConfigured", b.has("modules")).put("aiCreditsMode", b.optString("aiCreditsMode", "manager_only"))
                .put("guestAiMaxPerGuest", b.optInt("guestAiMaxPerGuest"))
            listOf("guestLimit", "mediaLimit", "retentionDays", "aiLimit").forEach { e.put(it, plan?.optInt(it, -1) ?: -1) }
            checkEvent(e)
            events[id] = e
            roles[id] = linkedMapOf(u.id to MANAGER)
            obj("event" to eventOut(e, MANAGER))
        }
        route("GET /events/*") {
            val e = member(p[0])
            val role = roleIn(p[0])
            obj("event" to eventOut(e, role), "membership" to obj("userId" to me.id, "role" to role, "status" to "active"))
        }
        route("PATCH /events/*") {
            val e = manager(p[0])
            val b = body
            val next = copy(e)
            b.keys().forEach { if (it !in PROTECTED) next.put(it, b.get(it)) }
            if (b.has("modules")) next.put("modulesConfigured", true)
            if (b.has("status")) {
                val status = b.optString("status")
                if (e.optString("status") !in PUBLISHABLE || status !in PUBLISHABLE) throw ApiError(409, "invalid_status", "only draft and live switch")
                next.put("status", status)
            }
            checkEvent(next)
            events[p[0]] = next
            obj("event" to eventOut(next, roleIn(p[0])))
        }
        route("POST /events/*/close") { val e = manager(p[0]); e.put("status", "closed").put("closedAt", now()); obj("event" to eventOut(e, MANAGER)) }
        route("POST /events/*/ownership") {
            val e = manager(p[0])
            if (e.optString("ownerId") != me.id) forbidden()
            val target = body.optString("userId")
            if (roles[p[0]]?.get(target) != MANAGER) throw ApiError(409, "not_a_manager", "the new owner must be an event manager")
            e.put("ownerId", target)
            obj("event" to eventOut(e, MANAGER))
        }
        route("GET /events/*/members") {
            val e = manager(p[0])
            page(roles[p[0]].orEmpty().map { (userId, role) ->
                obj("userId" to userId, "role" to role, "status" to "active", "displayName" to names[userId].orEmpty(), "owner" to (userId == e.optString("ownerId")))
            })
        }
        route("DELETE /events/*/members/*") {
            val e = manager(p[0])
            if (p[1] == e.optString("ownerId")) throw ApiError(409, "owner_required", "the owner cannot be removed")
            roles[p[0]]?.remove(p[1]) ?: throw ApiError(404, "not_found", "not a member")
            null
        }
        route("POST /events/*/manager-invitations") {
            manager(p[0])
            val token = newToken()
            val invitation = obj("id" to newId(), "eventId" to p[0], "role" to MANAGER, "createdBy" to me.id, "claimedBy" to "", "createdAt" to now())
            managerInvitations[token] = invitation
            obj("invitation" to copy(invitation), "token" to token)
        }
        route("POST /manager-invitations/claim") {
            val u = me
            val invitation = managerInvitations[body.optString("token")] ?: throw ApiError(404, "invitation_not_found")
            val e = events[invitation.getString("eventId")] ?: throw ApiError(404, "invitation_not_found")
            val claimedBy = invitation.optString("claimedBy")
            if (claimedBy.isNotEmpty() && claimedBy != u.id) throw ApiError(409, "manager_invitation_changed", "already claimed by another account")
            if (invitation.optString("createdBy") == u.id) throw ApiError(409, "manager_invitation_self", "the inviter cannot claim it")
            roles.getOrPut(e.getString("id")) { linkedMapOf() }[u.id] = MANAGER
            invitation.put("claimedBy", u.id).put("claimedAt", now())
            obj("event" to eventOut(e, MANAGER))
        }
        route("GET /events/*/ai/quota") { quota(member(p[0])) }
        route("GET /events/*/orders") { manager(p[0]); page(ofEvent(orders, p[0]).reversed()) }
        route("POST /events/*/orders") {
            manager(p[0])
            val b = body
            val key = "${p[0]}|${b.optString("idempotencyKey")}"
            orders.values.firstOrNull { it.optString("idempotencyKey") == key }?.let { return@route obj("order" to it) }
            val quantity = b.optInt("quantity", 1)
            if (quantity !in 1..100) throw ApiError(400, "invalid_quantity")
            val kind = b.optString("kind")
            val order = obj("id" to newId(), "eventId" to p[0], "kind" to kind, "status" to "pending", "quantity" to quantity,
                "createdAt" to now(), "resolvedAt" to "", "idempotencyKey" to key, "createdBy" to me.id)
            if (kind == "plan_upgrade") {
                val plan = plans.firstOrNull { it.optString("id") == b.optString("planId") } ?: throw ApiError(409, "plan_unavailable")
                if (ofEvent(orders, p[0]).any { it.optString("kind") == kind && it.optString("status") == "pending" }) throw ApiError(409, "plan_request_pending")
                order.put("planId", plan.getString("id")).put("packId", "").put("packName", plan.optString("name"))
                if (plan.has("amount")) order.put("quotedAmount", plan.optLong("amount")).put("quotedCurrency", plan.optString("currency"))
            } else {
                val pack = packs.firstOrNull { it.optString("id") == b.optString("packId") } ?: throw ApiError(404, "not_found", "unknown pack")
                order.put("packId", pack.getString("id")).put("planId", pack.optString("planId")).put("packName", pack.optString("name"))
                    .put("units", pack.optInt("unitValue") * quantity)
                if (pack.has("amount")) order.put("quotedAmount", pack.optLong("amount") * quantity).put("quotedCurrency", pack.optString("currency"))
            }
            orders[order.getString("id")] = order
            obj("order" to order)
        }
        route("GET /events/*/requests") { manager(p[0]); page(ofEvent(requests, p[0]).reversed()) }
        route("POST /events/*/requests") {
            manager(p[0])
            val b = body
            val kind = b.optString("kind")
            if (kind !in listOf("general", "date_change") || b.optString("message").isBlank()) throw ApiError(400, "invalid_request", "kind and message required")
            if (kind == "date_change" && runCatching { LocalDate.parse(b.optString("requestedDate")) }.isFailure) throw ApiError(400, "invalid_date")
            val request = obj("id" to newId(), "eventId" to p[0], "kind" to kind, "message" to b.optString("message").trim(), "requestedDate" to b.optString("requestedDate"),
                "status" to "pending", "resolutionMessage" to "", "createdBy" to me.id, "createdAt" to now())
            requests[request.getString("id")] = request
            obj("request" to request)
        }
        route("POST /events/*/wall-token") { manager(p[0]); val token = newToken(); wallTokens[token] = p[0]; obj("token" to token) }
        route("POST /events/*/wall-token/revoke") {
            manager(p[0])
            val token = body.optString("token")
            if (wallTokens[token] != p[0]) throw ApiError(404, "not_found", "unknown wall token")
            wallTokens.remove(token)
            null
        }

        // Guests and invitations
        route("GET /events/*/guests") {
            manager(p[0])
            page(activeInvitations(p[0]).map { obj("invitation" to invitationOut(it), "rsvp" to rsvpOut(it.getString("id"))) })
        }
        route("POST /events/*/guests/import") { manager(p[0]); importGuests(this) }
        route("GET /events/*/guests/export") {
            manager(p[0])
            val (rows, next) = slice(activeInvitations(p[0]), size = maxOf(pageSize, 1))
            val lines = listOf(EXPORT_COLUMNS) + rows.map { invitation ->
                val rsvp = rsvps[invitation.getString("id")]
                listOf(invitation.optString("guestName"), invitation.optInt("maxPlusOnes").toString(), invitation.optString("tableNumber"),
                    rsvp?.optString("attending").orEmpty(), rsvp?.optInt("plusOnes")?.toString().orEmpty(), rsvp?.optString("dietaryRestrictions").orEmpty(),
                    rsvp?.optString("message").orEmpty(), rsvp?.optJSONObject("customFields")?.toString().orEmpty(), invitation.optString("contactPhone"),
                    invitation.optString("initials"), invitation.getString("id"), invitation.optString("claimedBy").isNotEmpty().toString())
            }
            obj("csv" to lines.joinToString("") { row -> row.joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" } + "\r\n" }, "nextCursor" to next)
        }
        route("GET /events/*/invitations") { manager(p[0]); page(ofEvent(invitations, p[0]).map(::invitationOut)) }
        route("POST /events/*/invitations") { manager(p[0]); issue(p[0], body) }
        route("PATCH /events/*/invitations/*") {
            manager(p[0])
            val invitation = invitation(p[0], p[1])
            val b = body
            val name = if (b.has("guestName")) b.optString("guestName").trim() else invitation.optString("guestName")
            val max = if (b.has("maxPlusOnes")) b.optInt("maxPlusOnes") else invitation.optInt("maxPlusOnes")
            if (name.isEmpty() || name.length > 120) throw ApiError(400, "invalid_guest_name")
            if (max !in 0..20) throw ApiError(400, "invalid_plus_ones")
            invitation.put("guestName", name).put("maxPlusOnes", max)
            listOf("tableNumber", "contactPhone", "initials").forEach { if (b.has(it)) invitation.put(it, b.optString(it).trim()) }
            obj("invitation" to invitationOut(invitation))
        }
        route("DELETE /events/*/invitations/*") {
            manager(p[0])
            val invitation = invitation(p[0], p[1])
            if (companions(p[1]) > 0) throw ApiError(409, "companions_active")
            invitation.put("revokedAt", now())
            invitationTokens.values.removeAll { it == p[1] }
            val guest = invitation.optString("claimedBy")
            if (guest.isNotEmpty() && roles[p[0]]?.get(guest) == GUEST && activeInvitations(p[0]).none { it.optString("claimedBy") == guest }) roles[p[0]]?.remove(guest)
            null
        }
        route("POST /events/*/invitations/*/reissue") {
            manager(p[0])
            val invitation = activeInvitation(p[0], p[1])
            obj("invitation" to invitationOut(invitation), "token" to tokenFor(invitation))
        }
        route("POST /events/*/invitations/*/companions") {
            member(p[0])
            val principal = activeInvitation(p[0], p[1])
            val managing = roleIn(p[0]) == MANAGER
            if (!managing && principal.optString("claimedBy") != me.id) forbidden()
            if (!managing && rsvps[p[1]]?.optString("attending") != "YES") throw ApiError(409, "principal_not_confirmed")
            if (companions(p[1]) >= principal.optInt("maxPlusOnes")) throw ApiError(409, "companion_capacity")
            val b = body
            issue(p[0], obj("guestName" to b.optString("guestName"), "contactPhone" to b.optString("contactPhone"), "initials" to b.optString("initials")), p[1])
        }
        route("PATCH /events/*/invitations/*/rsvp") { manager(p[0]); saveRsvp(activeInvitation(p[0], p[1]), body) }
        route("DELETE /events/*/invitations/*/rsvp") { manager(p[0]); invitation(p[0], p[1]); rsvps.remove(p[1]); null }
        route("GET /events/*/tables") {
            member(p[0])
            page(activeInvitations(p[0]).filter { it.optString("tableNumber").isNotBlank() }.map {
                obj("invitationId" to it.getString("id"), "name" to it.optString("guestName"), "displayName" to it.optString("guestName"),
                    "tableNumber" to it.optString("tableNumber"), "attending" to rsvps[it.getString("id")]?.optString("attending").orEmpty(), "initials" to it.optString("initials"))
            })
        }
        route("GET /events/*/rsvp") { member(p[0]); val invitation = claimed(p[0]); obj("invitation" to invitationOut(invitation), "rsvp" to rsvpOut(invitation.getString("id"))) }
        route("PUT /events/*/rsvp") { member(p[0]); saveRsvp(claimed(p[0]), body) }
        route("POST /invitations/resolve") {
            val invitation = byToken(body.optString("token"))
            val eventId = invitation.getString("eventId")
            obj("invitation" to invitationOut(invitation), "rsvp" to rsvpOut(invitation.getString("id")), "claimed" to invitation.optString("claimedBy").isNotEmpty(),
                "rsvpFields" to JSONArray(modulesOf(eventId, "rsvp-fields")), "event" to publicEvent(events.getValue(eventId)))
        }
        route("PUT /invitations/rsvp") { saveRsvp(byToken(body.optString("token")), body) }
        route("POST /invitations/claim") {
            val u = me
            val invitation = byToken(body.optString("token"))
            val claimedBy = invitation.optString("claimedBy")
            if (claimedBy.isNotEmpty() && claimedBy != u.id) throw ApiError(409, "invitation_claimed_by_other")
            invitation.put("claimedBy", u.id)
            val eventId = invitation.getString("eventId")
            val members = roles.getOrPut(eventId) { linkedMapOf() }
            members.putIfAbsent(u.id, GUEST)
            obj("invitation" to invitationOut(invitation), "event" to eventOut(events.getValue(eventId), members[u.id]))
        }

        // AI jobs
        route("GET /events/*/jobs") {
            member(p[0])
            val managing = roleIn(p[0]) == MANAGER
            page(ofEvent(jobs, p[0]).filter { managing || it.optString("ownerId") == me.id }.reversed())
        }
        route("GET /events/*/jobs/*") { member(p[0]); obj("job" to job(p[0], p[1])) }
        route("POST /events/*/jobs") {
            val e = member(p[0])
            val u = me
            val b = body
            if (roleIn(p[0]) != MANAGER && e.optString("aiCreditsMode") == "manager_only") forbidden()
            val key = "${p[0]}|${u.id}|${b.optString("idempotencyKey")}"
            jobKeys[key]?.let { return@route obj("job" to jobs.getValue(it)) }
            val quota = quota(e)
            if (!quota.optBoolean("globalEnabled") || !quota.optBoolean("eventEnabled")) throw ApiError(403, "ai_disabled")
            if (quota.optInt("limit") >= 0 && quota.optInt("remaining") <= 0) throw ApiError(409, "ai_limit", "AI allowance used up")
            if (roleIn(p[0]) != MANAGER && ofEvent(jobs, p[0]).count { it.optString("ownerId") == u.id && it.optString("status") !in listOf("cancelled", "failed") } >= e.optInt("guestAiMaxPerGuest"))
                throw ApiError(409, "ai_limit", "guest AI allowance used up")
            val styleId = b.optString("styleId")
            if (styles.none { it.optString("id") == styleId }) throw ApiError(400, "invalid_style")
            val source = media[b.optString("sourceMediaId")]?.takeIf { it.optString("eventId") == p[0] && visible(p[0], it) && it.optString("status") == "ready" && it.optString("type") == "image" }
                ?: throw ApiError(409, "content_unavailable", "the source is not a ready image of this event")
            val job = obj("id" to newId(), "eventId" to p[0], "status" to "queued", "styleId" to styleId, "sourceMediaId" to source.getString("id"),
                "resultMediaId" to "", "ownerId" to u.id, "createdAt" to now(), "errorCode" to "")
            jobs[job.getString("id")] = job
            jobKeys[key] = job.getString("id")
            if (!holdAiJobs) finishJob(job)
            obj("job" to job)
        }
        route("POST /events/*/jobs/*/cancel") {
            member(p[0])
            val job = job(p[0], p[1])
            if (roleIn(p[0]) != MANAGER && job.optString("ownerId") != me.id) forbidden()
            if (job.optString("status") != "queued") throw ApiError(409, "job_finished", "the job has already ended")
            job.put("status", "cancelled")
            obj("job" to job)
        }

        // Media and uploads
        route("GET /events/*/media") {
            member(p[0])
            val managing = roleIn(p[0]) == MANAGER
            val seen = eventMedia(p[0]).filter { visible(p[0], it) }
            val listed = when (val status = query["status"]) {
                null -> if (managing) seen.filter(::onWall) else seen
                "all" -> seen
                else -> seen.filter { it.optString("status") == status }
            }
            page(filtered(listed).map { mediaOut(it) }).put("chronologyComplete", true)
        }
        route("GET /events/*/media/summary") {
            member(p[0])
            val (items, next) = slice(eventMedia(p[0]).filter { visible(p[0], it) })
            val ready = items.filter { it.optString("status") == "ready" }
            val counts = obj("total" to ready.size, "image" to ready.count { it.optString("type") == "image" }, "video" to ready.count { it.optString("type") == "video" },
                "ai" to ready.count { it.optString("sourceMediaId").isNotEmpty() })
            STATUSES.forEach { status -> counts.put(status, items.count { it.optString("status") == status }) }
            val owners = JSONObject()
            if (roleIn(p[0]) == MANAGER) ready.groupingBy { it.optString("ownerId") }.eachCount().forEach { (owner, count) -> owners.put(owner, count) }
            obj("countScope" to "page", "basis" to "ready_media", "aiIncludedInImages" to true, "counts" to counts, "ownerCounts" to owners,
                "ownCount" to ready.count { it.optString("ownerId") == me.id }, "complete" to true, "nextCursor" to next)
        }
        route("GET /events/*/media/duplicates") {
            manager(p[0])
            val groups = eventMedia(p[0]).filter { hasFile(it) && it.optString("sourceMediaId").isEmpty() }.groupBy { it.optString("sha256") }.values
                .filter { it.size > 1 }.map { group -> obj("mediaIds" to JSONArray(group.map { it.getString("id") }), "sha256" to group[0].optString("sha256"), "complete" to true) }
            page(groups).put("similarItems", JSONArray()).put("indexComplete", true).put("backfillStatus", "complete")
        }
        route("GET /events/*/media/expiry") { manager(p[0]); page(eventMedia(p[0]).map { mediaOut(it) }.filter { it.has("deleteAt") }.sortedBy { it.optString("deleteAt") }) }
        route("POST /events/*/media/bulk") {
            manager(p[0])
            val b = body
            val action = b.optString("action")
            if (action !in listOf("archive", "delete")) throw ApiError(400, "invalid_action")
            val ids = b.optJSONArray("mediaIds") ?: JSONArray()
            obj("items" to JSONArray((0 until ids.length()).map { index ->
                val item = media[ids.optString(index)]?.takeIf { it.optString("eventId") == p[0] && it.optString("status") != "deleted" }
                val status = when {
                    item == null -> "not_found"
                    action == "delete" -> { remove(item); "deleted" }
                    else -> { item.put("status", "archived").put("wallVisible", false); "archived" }
                }
                obj("mediaId" to ids.optString(index), "status" to status)
            }))
        }
        route("POST /events/*/media/uploads") {
            val e = member(p[0])
            val u = me
            val b = body
            if (p[0] in uploadsClosed || e.optString("status") !in PUBLISHABLE) throw ApiError(403, "uploads_closed", "the event takes no uploads")
            val key = "${p[0]}|${u.id}|${b.optString("idempotencyKey")}"
            uploads[key]?.let { reservation ->
                if (reservation.state != "reserved") throw ApiError(409, "reservation_terminal", "the reservation is ${reservation.state}")
                return@route obj("mediaId" to reservation.mediaId, "status" to "reserved")
            }
            val mime = b.optString("mimeType")
            val size = b.optLong("sizeBytes")
            if (mime !in MIME_TYPES) throw ApiError(415, "unsupported_media_type")
            if (size !in 1..(if (mime.startsWith("video/")) 100L shl 20 else 20L shl 20)) throw ApiError(413, "file_too_large")
            val limit = e.optInt("mediaLimit", -1)
            if (limit >= 0 && eventMedia(p[0]).size >= limit) throw ApiError(409, "event_limit")
            val id = newId()
            media[id] = obj("id" to id, "eventId" to p[0], "type" to mime.substringBefore('/'), "status" to "pending_upload", "wallVisible" to false,
                "ownerId" to u.id, "mimeType" to mime, "fileName" to b.optString("fileName"), "sizeBytes" to size, "sha256" to "",
                "sourceMediaId" to "", "errorCode" to "", "createdAt" to now())
            uploads[key] = Upload(id, p[0], u.id, size, b.optString("sha256"))
            obj("mediaId" to id, "status" to "reserved")
        }
        route("PUT /events/*/media/uploads/*/content") {
            val reservation = reservation(p[0], p[1])
            if (reservation.state != "reserved") throw ApiError(409, "reservation_terminal", "the reservation is ${reservation.state}")
            reservation.bytes = bytes
            obj("receivedBytes" to bytes.size)
        }
        route("POST /events/*/media/uploads/*/complete") {
            val reservation = reservation(p[0], p[1])
            val item = media.getValue(reservation.mediaId)
            if (reservation.state == "completed") return@route obj("mediaId" to reservation.mediaId, "media" to mediaOut(item))
            if (reservation.state != "reserved") throw ApiError(409, "reservation_terminal", "the reservation is ${reservation.state}")
            val data = reservation.bytes ?: throw ApiError(409, "transfer_incomplete", "no content received yet")
            val hash = sha256(data)
            val sent = body.optString("sha256")
            if (data.size.toLong() != reservation.sizeBytes || !sameHash(hash, reservation.sha256) || sent.isNotEmpty() && !sameHash(hash, sent))
                throw ApiError(422, "content_mismatch", "size or SHA-256 differ from the reservation")
            reservation.state = "completed"
            files[item.getString("id")] = item.optString("mimeType") to data
            item.put("status", "ready").put("wallVisible", true).put("sha256", hash).put("completedAt", now())
            obj("mediaId" to reservation.mediaId, "media" to mediaOut(item))
        }
        route("GET /events/*/media/*") {
            member(p[0])
            val item = media[p[1]]?.takeIf { it.optString("eventId") == p[0] && visible(p[0], it) } ?: throw ApiError(404, "not_found", "no such media")
            obj("media" to mediaOut(item))
        }
        route("PATCH /events/*/media/*") {
            manager(p[0])
            val item = liveMedia(p[0], p[1])
            val b = body
            if (b.has("status")) {
                val status = b.optString("status")
                if (status !in listOf("ready", "rejected", "archived") || !hasFile(item)) throw ApiError(409, "invalid_status", "cannot move to $status")
                item.put("status", status)
            }
            if (b.has("wallVisible")) item.put("wallVisible", b.optBoolean("wallVisible"))
            obj("media" to mediaOut(item))
        }
        route("DELETE /events/*/media/*") {
            member(p[0])
            val item = liveMedia(p[0], p[1])
            if (roleIn(p[0]) != MANAGER && item.optString("ownerId") != me.id) forbidden()
            remove(item)
            null
        }
        route("GET /files/*") { files[p[0]] ?: throw ApiError(404, "not_found", "no such file") }

        // Public view of a live event
        route("GET /public/events/*") {
            val e = live(p[0])
            obj("event" to publicEvent(e)).apply { listOf("venues", "details", "menus").forEach { put(it, JSONArray(modulesOf(p[0], it))) } }
        }
        route("GET /public/events/*/media") {
            live(p[0])
            val only = query["mediaId"]
            page(filtered(eventMedia(p[0]).filter { onWall(it) && (only == null || it.getString("id") == only) }).map { mediaOut(it) })
        }

        // Content modules, last: /events/{id}/{kind} matches any second segment
        route("GET /events/*/*") { kind(p[1]); member(p[0]); page(modulesOf(p[0], p[1])) }
        route("POST /events/*/*") {
            kind(p[1]); manager(p[0])
            val item = copy(body).put("id", newId()).put("eventId", p[0]).put("kind", p[1]).put("createdAt", now())
            if (!item.has("order")) item.put("order", modulesOf(p[0], p[1]).size)
            modules[item.getString("id")] = item
            obj("item" to item)
        }
        route("PATCH /events/*/*/*") {
            kind(p[1]); manager(p[0])
            val item = module(p[0], p[1], p[2])
            val b = body
            b.keys().forEach { if (it !in listOf("id", "eventId", "kind")) item.put(it, b.get(it)) }
            obj("item" to item)
        }
        route("DELETE /events/*/*/*") { kind(p[1]); manager(p[0]); modules.remove(module(p[0], p[1], p[2]).getString("id")); null }
    }

    // ---- access ----
    private fun forbidden(): Nothing = throw ApiError(403, "forbidden", "not allowed for this account")
    private fun Call.event(id: String) = events[id] ?: throw ApiError(404, "not_found", "no such event")
    private fun Call.roleIn(eventId: String) = roles[eventId]?.get(me.id)
    private fun Call.member(id: String) = event(id).also { if (roleIn(id) == null) forbidden() }
    private fun Call.manager(id: String) = event(id).also { if (roleIn(id) != MANAGER) forbidden() }
    private fun live(id: String) = events[id]?.takeIf { it.optString("status") == "live" } ?: throw ApiError(404, "not_found", "no published event")
    private fun kind(value: String) { if (value !in KINDS) throw ApiError(404, "not_found", "no such route") }

    // ---- events ----
    private fun myEvents(userId: String) = events.values.mapNotNull { e -> roles[e.getString("id")]?.get(userId)?.let { eventOut(e, it) } }
    private fun eventOut(e: JSONObject, role: String?) = copy(e).apply { if (role != null) put("role", role) }
    private fun publicEvent(e: JSONObject) = copy(e).apply { remove("messageTemplate") }
    private fun checkEvent(e: JSONObject) {
        val title = e.optString("title")
        if (title.isBlank() || title.length > 160) throw ApiError(400, "invalid_title", "title needs 1 to 160 characters")
        if (runCatching { LocalDate.parse(e.optString("date")) }.isFailure) throw ApiError(400, "invalid_date")
        if (runCatching { ZoneId.of(e.optString("timezone")) }.isFailure) throw ApiError(400, "invalid_timezone")
        val cover = e.optString("coverMediaId")
        if (cover.isNotEmpty() && media[cover]?.let { it.optString("eventId") == e.optString("id") && it.optString("status") == "ready" && it.optString("type") == "image" } != true)
            throw ApiError(409, "cover_not_ready")
    }
    private fun quota(e: JSONObject): JSONObject {
        val limit = e.optInt("aiLimit", -1)
        val used = ofEvent(jobs, e.getString("id")).count { it.optString("status") !in listOf("cancelled", "failed") }
        return obj("globalEnabled" to aiEnabled, "eventEnabled" to (limit != 0 && e.optString("aiCreditsMode") != "disabled"),
            "limit" to limit, "used" to used, "remaining" to if (limit < 0) -1 else maxOf(0, limit - used))
    }

    // ---- invitations ----
    private fun activeInvitations(eventId: String) = ofEvent(invitations, eventId).filter { it.optString("revokedAt").isEmpty() }
    private fun companions(id: String) = invitations.values.count { it.optString("principalInvitationId") == id && it.optString("revokedAt").isEmpty() }
    private fun invitationOut(invitation: JSONObject) = copy(invitation).put("registeredCompanions", companions(invitation.getString("id")))
    private fun rsvpOut(id: String) = rsvps[id]?.let { copy(it).put("registeredCompanions", companions(id)) }
    private fun invitation(eventId: String, id: String) = invitations[id]?.takeIf { it.optString("eventId") == eventId } ?: throw ApiError(404, "invitation_not_found")
    private fun activeInvitation(eventId: String, id: String) = invitation(eventId, id).takeIf { it.optString("revokedAt").isEmpty() } ?: throw ApiError(404, "invitation_not_found")
    private fun byToken(token: String) = invitationTokens[token]?.let(invitations::get)
        ?.takeIf { it.optString("revokedAt").isEmpty() && events.containsKey(it.optString("eventId")) } ?: throw ApiError(404, "invitation_not_found")
    private fun Call.claimed(eventId: String) = activeInvitations(eventId).lastOrNull { it.optString("claimedBy") == me.id } ?: throw ApiError(404, "invitation_not_found")
    private fun tokenFor(invitation: JSONObject): String {
        val id = invitation.getString("id")
        invitationTokens.values.removeAll { it == id }
        return newToken().also { invitationTokens[it] = id }
    }
    private fun issue(eventId: String, fields: JSONObject, principal: String = ""): JSONObject {
        val limit = events.getValue(eventId).optInt("guestLimit", -1)
        if (limit >= 0 && activeInvitations(eventId).size >= limit) throw ApiError(409, "guest_limit")
        val name = fields.optString("guestName").trim()
        val max = fields.optInt("maxPlusOnes")
        if (name.isEmpty() || name.length > 120) throw ApiError(400, "invalid_guest_name")
        if (max !in 0..20) throw ApiError(400, "invalid_plus_ones")
        val invitation = obj("id" to newId(), "eventId" to eventId, "guestName" to name, "maxPlusOnes" to max, "tableNumber" to fields.optString("tableNumber").trim(),
            "contactPhone" to fields.optString("contactPhone").trim(), "initials" to fields.optString("initials").trim(), "principalInvitationId" to principal,
            "claimedBy" to "", "revokedAt" to "", "createdAt" to now())
        invitations[invitation.getString("id")] = invitation
        return obj("invitation" to invitationOut(invitation), "token" to tokenFor(invitation))
    }
    private fun rsvpOf(b: JSONObject, maxPlusOnes: Int): JSONObject {
        val attending = b.optString("attending")
        val plusOnes = b.optInt("plusOnes")
        if (attending !in listOf("YES", "NO", "MAYBE") || plusOnes !in 0..maxPlusOnes) throw ApiError(400, "invalid_rsvp", "attending YES/NO/MAYBE and plusOnes within the invitation's maximum")
        return obj("attending" to attending, "plusOnes" to plusOnes, "dietaryRestrictions" to b.optString("dietaryRestrictions"), "message" to b.optString("message"),
            "customFields" to (b.optJSONObject("customFields") ?: JSONObject()), "updatedAt" to now())
    }
    private fun saveRsvp(invitation: JSONObject, b: JSONObject): JSONObject {
        val id = invitation.getString("id")
        rsvps[id] = rsvpOf(b, invitation.optInt("maxPlusOnes")).put("invitationId", id)
        return obj("rsvp" to rsvpOut(id))
    }
    private fun importGuests(call: Call): JSONObject {
        val eventId = call.p[0]
        val key = "$eventId|${call.body.optString("idempotencyKey")}"
        guestImports[key]?.let { done ->
            return obj("items" to JSONArray((0 until done.length()).map { index ->
                copy(done.getJSONObject(index)).apply { if (optString("status") == "created") put("status", "replayed"); remove("token") }
            }))
        }
        val rows = parseCsv(call.body.optString("csv").removePrefix("\uFEFF"))
        if (rows.size < 2) throw ApiError(400, "invalid_csv", "a header and at least one row are needed")
        val items = JSONArray(rows.drop(1).mapIndexed { index, cells ->
            val fields = JSONObject().apply { rows[0].forEachIndexed { column, name -> put(name.trim(), cells.getOrElse(column) { "" }.trim()) } }
            val item = obj("row" to index + 2)
            try {
                val rsvp = if (fields.optString("attending").isEmpty()) null else rsvpOf(fields.put("plusOnes", fields.optString("plusOnes").toIntOrNull() ?: 0)
                    .put("customFields", JSONObject(fields.optString("customFields").ifBlank { "{}" })), fields.optInt("maxPlusOnes"))
                val issued = issue(eventId, fields)
                val id = issued.getJSONObject("invitation").getString("id")
                if (rsvp != null) rsvps[id] = rsvp.put("invitationId", id)
                item.put("invitation", invitationOut(invitations.getValue(id))).put("token", issued.getString("token")).put("status", "created")
            } catch (e: Exception) {
                item.put("status", "error").put("error", (e as? ApiError)?.code ?: "invalid_row")
            }
        })
        guestImports[key] = items
        return obj("items" to items)
    }

    // ---- media ----
    private fun eventMedia(eventId: String) = ofEvent(media, eventId).filter { it.optString("status") != "deleted" }.reversed()
    private fun hasFile(item: JSONObject) = files.containsKey(item.getString("id"))
    private fun onWall(item: JSONObject) = item.optString("status") == "ready" && item.optBoolean("wallVisible")
    private fun Call.visible(eventId: String, item: JSONObject) = roleIn(eventId) == MANAGER || onWall(item) || item.optString("ownerId") == me.id
    private fun liveMedia(eventId: String, id: String) = media[id]?.takeIf { it.optString("eventId") == eventId && it.optString("status") != "deleted" }
        ?: throw ApiError(404, "not_found", "no such media")
    private fun remove(item: JSONObject) { item.put("status", "deleted").put("wallVisible", false).put("deletedAt", now()); files.remove(item.getString("id")) }
    private fun Call.filtered(items: List<JSONObject>): List<JSONObject> {
        val type = query["type"]
        val search = query["search"]?.trim()?.lowercase().orEmpty()
        return items.filter { item ->
            (type == null || if (type == "ai") item.optString("sourceMediaId").isNotEmpty() else item.optString("type") == type) &&
                (search.isEmpty() || listOf(item.optString("fileName"), names[item.optString("ownerId")].orEmpty()).any { search in it.lowercase() })
        }
    }
    private fun Call.mediaOut(item: JSONObject): JSONObject {
        val out = copy(item)
        val id = item.getString("id")
        if (hasFile(item)) listOf("url", "thumbnailUrl", "downloadUrl").forEach { out.put(it, "$base/files/$id") }
        out.put("ownerDisplayName", names[item.optString("ownerId")].orEmpty())
        val days = events[item.optString("eventId")]?.optInt("retentionDays", -1) ?: -1
        if (days >= 0) {
            val at = Instant.parse(item.getString("createdAt")).plus(days.toLong(), ChronoUnit.DAYS).toString()
            out.put("archiveAt", at).put("deleteAt", at).put("estimatedDeleteAt", at)
        }
        return out
    }
    private fun Call.reservation(eventId: String, mediaId: String): Upload {
        val reservation = uploads.values.firstOrNull { it.mediaId == mediaId && it.eventId == eventId } ?: throw ApiError(404, "not_found", "no such reservation")
        if (reservation.userId != me.id) forbidden()
        return reservation
    }
    private fun job(eventId: String, id: String) = jobs[id]?.takeIf { it.optString("eventId") == eventId } ?: throw ApiError(404, "not_found", "no such job")
    private fun finishJob(job: JSONObject) {
        val source = media[job.getString("sourceMediaId")]
        val data = source?.let { files[it.getString("id")] }
        if (source == null || data == null) { job.put("status", "failed").put("errorCode", "content_unavailable"); return }
        val id = newId()
        media[id] = copy(source).put("id", id).put("sourceMediaId", source.getString("id")).put("sourceCreatedAt", source.optString("createdAt"))
            .put("ownerId", job.getString("ownerId")).put("jobId", job.getString("id")).put("status", "ready").put("wallVisible", true).put("createdAt", now())
        files[id] = data
        job.put("status", "succeeded").put("resultMediaId", id).put("completedAt", now())
    }

    // ---- modules ----
    private fun modulesOf(eventId: String, kind: String) = ofEvent(modules, eventId).filter { it.optString("kind") == kind }.sortedBy { it.optInt("order") }
    private fun module(eventId: String, kind: String, id: String) = modules[id]?.takeIf { it.optString("eventId") == eventId && it.optString("kind") == kind }
        ?: throw ApiError(404, "not_found", "no such $kind entry")

    // ---- helpers ----
    private fun ofEvent(store: Map<String, JSONObject>, eventId: String) = store.values.filter { it.optString("eventId") == eventId }
    /** One page of [all] from the offset in query [key]; the next offset, if any, is the next cursor. */
    private fun <T> Call.slice(all: List<T>, key: String = "cursor", size: Int = pageSize): Pair<List<T>, String?> {
        val from = query[key]?.let { it.toIntOrNull() ?: throw ApiError(400, "invalid_cursor") }?.coerceIn(0, all.size) ?: 0
        val to = minOf(all.size, from + size.coerceAtLeast(1))
        return all.subList(from, to) to to.takeIf { it < all.size }?.toString()
    }
    private fun Call.page(all: List<JSONObject>) = slice(all).let { (items, next) -> obj("items" to JSONArray(items), "nextCursor" to next) }
    private fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var index = 0
        fun endRow() { row += cell.toString(); cell.clear(); if (row.any { it.isNotBlank() }) rows += row; row = mutableListOf() }
        while (index < text.length) {
            val char = text[index]
            when {
                quoted && char == '"' && text.getOrNull(index + 1) == '"' -> { cell.append('"'); index++ }
                char == '"' -> quoted = !quoted
                !quoted && char == ',' -> { row += cell.toString(); cell.clear() }
                !quoted && (char == '\n' || char == '\r') -> { if (char == '\r' && text.getOrNull(index + 1) == '\n') index++; endRow() }
                else -> cell.append(char)
            }
            index++
        }
        endRow()
        return rows
    }
    internal fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    private fun sameHash(hex: String, claimed: String) = claimed.equals(hex, ignoreCase = true) ||
        runCatching { Base64.getDecoder().decode(claimed).joinToString("") { "%02x".format(it) } == hex }.getOrDefault(false)
    private fun decode(value: String) = runCatching { URLDecoder.decode(value.replace("+", "%2B"), "UTF-8") }.getOrDefault(value)
    private fun newId() = UUID.randomUUID().toString()
    private fun newToken() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    private fun now() = Instant.now().toString()
    private fun copy(value: JSONObject) = JSONObject(value.toString())
    private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (key, value) -> if (value != null) put(key, value) } }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        const val MANAGER = "event_manager"
        const val GUEST = "guest"
        val PROTECTED = setOf("id", "ownerId", "status", "role", "createdAt", "planId", "guestLimit", "mediaLimit", "retentionDays", "aiLimit")
        val PUBLISHABLE = listOf("draft", "live")
        val KINDS = listOf("venues", "details", "menus", "rsvp-fields")
        val STATUSES = listOf("pending_upload", "processing", "rejected", "failed", "archived")
        val MIME_TYPES = listOf("image/jpeg", "image/png", "image/webp", "video/mp4", "video/quicktime", "video/webm")
        val MODULES = listOf("rsvp", "ceremony", "reception", "details", "countdown", "map", "photo-wall", "menus", "guest-list", "ai-photos")
        val EXPORT_COLUMNS = listOf("guestName", "maxPlusOnes", "tableNumber", "attending", "plusOnes", "dietaryRestrictions", "message", "customFields",
            "contactPhone", "initials", "invitationId", "claimed")
    }
}
