/*
 * Holds one event's details, plan limits and enabled modules as a data class, so equality, copy
 * and toString come from its fields.
 */
package app.torverel.android

import org.json.JSONObject

/**
 * The last four fields have defaults, so callers may leave them out.
 */
data class TorverelEvent(
    val id: String,
    val title: String,
    val date: String,
    val timezone: String,
    val role: String,
    val status: String,
    val ownerId: String,
    val location: String,
    val description: String,
    val theme: String,
    val planId: String,
    val guestLimit: Int,
    val mediaLimit: Int,
    val retentionDays: Int,
    val aiCreditsMode: String,
    val guestAiMaxPerGuest: Int,
    val modules: List<String> = emptyList(),
    val coverMediaId: String = "",
    val startTime: String = "",
    val extra: JSONObject = JSONObject(),
)
