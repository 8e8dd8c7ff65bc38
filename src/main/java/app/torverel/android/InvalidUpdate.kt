package app.torverel.android

import java.io.IOException

/**
 * Callers catching IOException also catch this. Only this file can construct it.
 */
private class InvalidUpdate : IOException()
