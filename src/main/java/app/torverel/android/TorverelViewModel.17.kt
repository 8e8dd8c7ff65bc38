package app.torverel.android

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    internal val client = TorverelClient(application)
    internal val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable.asStateFlow()

    fun importGuests(csv: String) {
        act {
            val event = requireNotNull(mutable.value.selected)
            val key = client.guestImportKey(mutable.value.meId, event.id, csv)
            mutable.update { it.copy(guestImportOpen = true) }
            val response: JSONObject = io {
                client.post(
                    "/events/${event.id}/guests/import",
                    JSONObject().put("csv", csv).put("idempotencyKey", key)
                )
            }
            // A missing items array gives zero rows, zero failures, and the dialog closes.
            val items = response.optJSONArray("items") ?: JSONArray()
            // Rows from an earlier import keep their token when the server omits it on replay
            val previous = mutable.value.guestImportRows.associateBy { it.row }
            val rows = (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                // CSV line numbers start at 2 because of the header row
                val row = item.optInt("row", index + 2)
                val invitation = item.optJSONObject("invitation")
                val name = invitation?.optString("guestName").orEmpty().ifBlank {
                    // Row 2 is the first data line, so it maps to preview index 0; the first
                    // column is used as the name.
                    mutable.value.guestCsvPreview?.rows?.getOrNull(row - 2)?.firstOrNull().orEmpty()
                }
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
            // Any status other than created or replayed counts as a failure, including a blank
            // one.
            val failures = rows.count { it.status !in listOf("created", "replayed") }
            // Every field is quoted and embedded quotes are doubled, so a"b becomes "a""b"; rows
            // end in CRLF to match the header line.
            val export = "guestName,invitationId,token,status,error\r\n" + rows.joinToString("\r\n") { row ->
                listOf(row.name, row.invitationId, row.token, row.status, row.error)
                    .joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" }
            }
            // The preview and dialog stay open only when some row failed. Tokens merge into
            // issuedInvitationTokens, and a later row overwrites an earlier one with the same
            // invitationId.
            mutable.update { state ->
                val application = getApplication<Application>()
                state.copy(
                    message = if (failures == 0) {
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
                    guestExportCsv = export,
                    guestCsvPreview = if (failures == 0) null else state.guestCsvPreview,
                    guestImportOpen = failures != 0,
                    guestImportRows = rows
                )
            }
            // Invitations reload even when some rows failed.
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
                val query = cursor?.let { "?cursor=" + Uri.encode(it) }.orEmpty()
                val response: JSONObject = io { client.get("/events/${event.id}/guests/export$query") }
                var csv = response.getString("csv")
                if (pageIndex != 0) {
                    // Later pages repeat the header line
                    csv = csv.substringAfter("\r\n")
                }
                output.append(csv)
                // optString returns an empty string when the key is absent, so a missing or blank
                // cursor ends the loop.
                cursor = response.optString("nextCursor").ifBlank { null }
                pageIndex++
            } while (cursor != null && pageIndex < 100)
            // Throws when 100 pages were read and a cursor remains, so a partial export is never
            // stored.
            check(cursor == null) {
                getApplication<Application>().getString(R.string.event_demasiadas_paginas_para_exportar_ahora)
            }
            mutable.update { it.copy(guestExportCsv = output.toString()) }
        }
    }
}
