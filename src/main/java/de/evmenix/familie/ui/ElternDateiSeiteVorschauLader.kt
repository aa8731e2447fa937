package de.evmenix.familie.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import de.evmenix.familie.daten.Anhaenge
import java.io.File

/** Erzeugt die Vorschau einer Datei. */
private class ElternDateiSeiteVorschauLader(private val file: File) {
    /**
     * A null from Anhaenge.vorschau stays null, so callers must handle a missing preview.
     */
    fun laden(): ImageBitmap? =
        Anhaenge.vorschau(file, 2400)?.asImageBitmap()
}
