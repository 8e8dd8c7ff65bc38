/*
 * Holds one guest's reply, companion counts and custom field values as strings.
 */
package app.torverel.android

data class TorverelGuest(
    val name: String,
    val attending: String,
    val plusOnes: Int,
    val invitationId: String,
    val dietary: String,
    val message: String,
    val registeredCompanions: Int,
    val customFields: Map<String, String>,
)
