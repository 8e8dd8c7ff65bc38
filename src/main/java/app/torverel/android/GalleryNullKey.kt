package app.torverel.android

/**
 * A key function that ignores its item and always returns null.
 */
private object GalleryNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
