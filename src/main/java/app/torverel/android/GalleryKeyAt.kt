/*
 * Turns a per-item key function into a per-index one by reading items at the index.
 */
package app.torverel.android

private class GalleryKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
