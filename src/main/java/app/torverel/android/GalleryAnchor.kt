/*
 * Mutable state: an optional pending string-float pair, an ID list and per-ID float pairs.
 */
package app.torverel.android

internal class GalleryAnchor {
    var pending: Pair<String, Float>? = null
    var ids: List<String> = emptyList()
    val positions = mutableMapOf<String, Pair<Float, Float>>()
}
