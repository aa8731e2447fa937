package de.evmenix.familie.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import de.evmenix.familie.daten.Anhaenge
import de.evmenix.familie.daten.Anhang
import de.evmenix.familie.daten.Ergebnis

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Nimmt das gerade aufgenommene Foto von der Kamera an. Das Lesen liegt außerhalb des Hauptfadens,
 * danach läuft dieselbe Annahme wie bei der Dateiwahl.
 */
internal suspend fun elternSeiteKameraAnnehmen(
    datei: File,
    fotoName: String,
    kontext: Context,
    anhang: MutableState<Anhang?>,
    anhangFehler: MutableState<String?>,
    ergebnis: MutableState<Ergebnis?>,
) {
    // Only reading the photo file moves to the IO pool; the result then goes through the same
    // acceptance as a picked file.
    val gelesen = withContext(Dispatchers.IO) { Anhaenge.ausKamera(datei, fotoName) }
    elternSeiteAnnehmen(kontext, anhang, anhangFehler, ergebnis, gelesen)
}
