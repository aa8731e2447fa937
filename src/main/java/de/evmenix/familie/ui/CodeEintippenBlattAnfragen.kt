/*
 * Sends typed digits as a request via the session, with a busy flag, closing only when no error
 * returns.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Sitzung

suspend fun codeEintippenBlattAnfragen(
    sitzung: Sitzung,
    ziffern: String,
    onZu: () -> Unit,
    laeuft: MutableState<Boolean>,
    fehler: MutableState<String?>,
) {
    laeuft.value = true
    fehler.value = sitzung.meAnfragen(ziffern)
    laeuft.value = false
    if (fehler.value == null) onZu()
}
