/*
 * Reads the chosen file on the IO dispatcher, then passes the read result and the attachment,
 * error and result states to elternSeiteAnnehmen, so the Compose states are handed over only after
 * reading finishes.
 */
package de.evmenix.familie.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import de.evmenix.familie.daten.Anhang
import de.evmenix.familie.daten.Ergebnis

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Liest die gewählte Datei außerhalb des Hauptfadens und nimmt sie an.
 */
internal suspend fun elternSeiteDateiAnnehmen(
    kontext: Context,
    uri: Uri,
    anhang: MutableState<Anhang?>,
    anhangFehler: MutableState<String?>,
    ergebnis: MutableState<Ergebnis?>,
) {
    // withContext suspends until dateiLesen returns, then resumes on the caller's dispatcher, so
    // the acceptance step below does not run on the IO pool.
    val gelesen = withContext(Dispatchers.IO) { dateiLesen(kontext, uri) }
    elternSeiteAnnehmen(kontext, anhang, anhangFehler, ergebnis, gelesen)
}
