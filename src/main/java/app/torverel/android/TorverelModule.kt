/*
 * Holds one module as plain data; the class does no work of its own.
 */
package app.torverel.android

import org.json.JSONObject

/**
 * Only id, title and detail must be passed; Kotlin evaluates the extra default at each call, so
 * each instance gets its own new JSONObject.
 */
data class TorverelModule(
    val id: String,
    val title: String,
    val detail: String,
    val mapUrl: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val items: List<String> = emptyList(),
    val fieldType: String = "text",
    val required: Boolean = false,
    val options: List<String> = emptyList(),
    val order: Int = 0,
    val extra: JSONObject = JSONObject()
)
