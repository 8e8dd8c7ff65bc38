/*
 * Orders gallery media by the timestamp that matters for its state: the deletion time once
 * archived, and the archive time otherwise.
 */
package app.torverel.android

import kotlin.comparisons.compareValues

private class GalleryArchiveComparator : Comparator<TorverelMedia> {
    override fun compare(a: TorverelMedia, b: TorverelMedia): Int =
        compareValues(
            if (a.status == "archived") a.deleteAt else a.archiveAt,
            if (b.status == "archived") b.deleteAt else b.archiveAt
        )
}
