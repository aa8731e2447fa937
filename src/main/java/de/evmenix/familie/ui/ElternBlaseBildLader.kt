package de.evmenix.familie.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

/** Lädt das Bild eines Eintrags einmalig in [bilder]. */
private class ElternBlaseBildLader(
    private val bilder: SnapshotStateMap<Int, ImageBitmap>,
    private val ein: de.evmenix.familie.daten.ElternEintrag,
    private val ladeBild: suspend (de.evmenix.familie.daten.ElternEintrag) -> ImageBitmap?
) {
    suspend fun laden() {
        // An image already cached for this id is never loaded a second time.
        if (bilder[ein.id] != null) return
        // A null result stores nothing, so the next call tries again.
        ladeBild(ein)?.let { bilder[ein.id] = it }
    }
}
