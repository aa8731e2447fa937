/*
 * Submits entered names and a date via the session, going back only when no error comes back.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Sitzung

suspend fun angabenSeiteAnlegen(
    sitzung: Sitzung,
    iso: String,
    onZurueck: (() -> Unit)?,
    laeuft: MutableState<Boolean>,
    vorname: MutableState<String>,
    nachname: MutableState<String>,
    fehler: MutableState<String?>,
) {
    laeuft.value = true
    val antwort = sitzung.meAnlegen(vorname.value, nachname.value, iso)
    // The reply "angaben" becomes "datum_falsch"; other replies, null included, pass through.
    fehler.value = if (antwort == "angaben") "datum_falsch" else antwort
    laeuft.value = false
    if (fehler.value == null) onZurueck?.invoke()
}
