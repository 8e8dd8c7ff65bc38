/*
 * reason keeps the raw Cognito error type beside the message.
 */
package app.torverel.android

class CognitoException(
    val reason: String,
    message: String,
) : IllegalStateException(message)
