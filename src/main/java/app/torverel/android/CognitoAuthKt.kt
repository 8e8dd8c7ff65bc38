package app.torverel.android

/**
 * Needs 12+ chars plus an uppercase letter, a lowercase letter, a digit and a non-whitespace
 * symbol. For example, "Abcdefghij1!" passes and "Abcdefghij12" fails.
 */
fun validPassword(value: String) = value.length >= 12 && value.any(Char::isUpperCase) &&
    value.any(Char::isLowerCase) && value.any(Char::isDigit) &&
    value.any { !it.isLetterOrDigit() && !it.isWhitespace() }
