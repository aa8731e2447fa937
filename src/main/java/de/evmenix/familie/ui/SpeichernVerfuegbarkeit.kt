/*
 * Saves per-person availability windows for a case, then clears the sending flag, stores the
 * result and, on success, passes a confirmation sentence on.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Handlungen
import de.evmenix.familie.daten.Sitzung
import java.time.LocalDate

// Die Verfuegbarkeit speichern; ein eigener Grundtext geht nur bei "sonstiges" mit
internal suspend fun speichernVerfuegbarkeit(
    sitzung: Sitzung, fallId: Int,
    proPerson: Map<Int, Map<String, List<Handlungen.Fenster>>>,
    grundWert: String,
    onGespeichert: (String) -> Unit,
    ab: MutableState<LocalDate>,
    mitEnde: MutableState<Boolean>,
    bis: MutableState<LocalDate>,
    grundText: MutableState<String>,
    sendet: MutableState<Boolean>,
    ergebnis: MutableState<Ergebnis?>,
    ersatzSatz: String,
) {
    val abText = ab.value.toString()
    // Without an end, bisText is null, so bis is ignored even if it holds a date.
    val bisText = if (mitEnde.value) bis.value.toString() else null
    // Any other reason value sends null and discards typed text.
    val grund = if (grundWert == "sonstiges") grundText.value else null
    val r = sitzung.verfuegbarkeitSpeichern(
        fallId, proPerson, abText, bisText, grundWert, grund,
    )
    sendet.value = false
    ergebnis.value = r
    // A blank result sentence, such as "" or "  ", falls back to ersatzSatz.
    if (r.ok) onGespeichert(r.satz.ifBlank { ersatzSatz })
}
