/*
 * Failure carrying a nullable error code and an integer status.
 */
package app.torverel.android

class ApiException(val code: String?, val status: Int, message: String) : IllegalStateException(message)
