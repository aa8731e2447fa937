/*
 * Loads a parent entry's file through the session and returns its preview image, or null when no
 * file comes back.
 */
package de.evmenix.familie.ui

import androidx.compose.ui.graphics.ImageBitmap
import de.evmenix.familie.daten.ElternEintrag
import de.evmenix.familie.daten.Sitzung
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun elternVorschau(
    eintrag: ElternEintrag,
    sitzung: Sitzung,
    fallId: Int,
): ImageBitmap? {
    // Der Ladefortschritt wird hier nicht angezeigt.
    val file = sitzung
        .elternDateiLaden(fallId, eintrag.id, { _: Long, _: Long -> })
        .wert ?: return null
    // Builds the preview on the IO dispatcher; vorschauLaden also deletes the downloaded file.
    return withContext(Dispatchers.IO) { vorschauLaden(file) }
}
