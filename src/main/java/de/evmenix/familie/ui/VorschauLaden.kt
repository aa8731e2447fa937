/*
 * Turns a file into a Compose image via Anhaenge.vorschau and deletes the file afterwards, also
 * when the preview is null.
 */
package de.evmenix.familie.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import de.evmenix.familie.daten.Anhaenge
import java.io.File

suspend fun vorschauLaden(f: File): ImageBitmap? {
    val bild = Anhaenge.vorschau(f, 900)?.asImageBitmap()
    f.delete()
    return bild
}
