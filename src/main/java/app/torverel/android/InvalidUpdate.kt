package app.torverel.android

import java.io.IOException

/**
 * Callers catching IOException also catch this. Only the update code of this module constructs it.
 */
internal class InvalidUpdate : IOException()
