/*
 * Defines an IOException subtype with no message, which catch blocks can tell apart from other I/O
 * failures.
 */
package app.torverel.android

import java.io.IOException

class UploadInterrupted: IOException()
