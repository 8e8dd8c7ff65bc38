/*
 * Subclasses FileProvider unchanged, so this provider has its own class.
 */
package app.torverel.android

import androidx.core.content.FileProvider

internal class MediaFileProvider : FileProvider()
