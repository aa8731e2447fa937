package de.evmenix.familie.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import de.evmenix.familie.daten.ChatTermin
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Nachricht
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Terminzeilen

/** Reaktion zu einer Nachricht senden. Bei Erfolg wird die Liste neu geladen,
 *  sonst wird der Fehler gemerkt. */
internal suspend fun nachrichtReaktionPruefen(
    sitzung: Sitzung,
    fallId: Int,
    nachricht: Nachricht,
    zeichen: String,
    versuch: androidx.compose.runtime.MutableIntState,
    ergebnisState: androidx.compose.runtime.MutableState<Ergebnis>,
) {
    val ergebnis = sitzung.nachrichtReaktion(fallId, nachricht.id, zeichen)
    // Bumping versuch is what triggers the reload. A failed reaction leaves the list as it is.
    if (ergebnis.ok) versuch.intValue++ else ergebnisState.value = ergebnis
}

/**
 * On success the draft text, the reply target and the inserted lines are cleared. On failure they
 * stay so the user can resend.
 */
internal suspend fun nachrichtSendenPruefen(
    eingefuegt: SnapshotStateMap<Int, String>,
    termine: List<ChatTermin>,
    sitzung: Sitzung,
    fallId: Int,
    text: androidx.compose.runtime.MutableState<String>,
    antwort: androidx.compose.runtime.MutableState<Nachricht?>,
    ergebnisState: androidx.compose.runtime.MutableState<de.evmenix.familie.daten.Ergebnis?>,
    sendet: androidx.compose.runtime.MutableState<Boolean>,
    versuch: androidx.compose.runtime.MutableIntState,
) {
    // Inserted lines come first, then the lines of the known appointments. Both lists are passed
    // as id-to-line pairs.
    val ids = Terminzeilen.ids(
        text.value,
        eingefuegt.entries.map { it.key to it.value } + termine.map { it.id to it.zeile },
    )
    // 0 is sent as the reply id when no message is being answered.
    val ergebnis = sitzung.nachrichtSenden(fallId, text.value, antwort.value?.id ?: 0, ids)
    ergebnisState.value = if (ergebnis.ok) null else ergebnis
    // Reset on both outcomes so the send control is never left blocked.
    sendet.value = false
    if (ergebnis.ok) {
        // Entwurf leeren und Liste neu laden
        text.value = ""
        antwort.value = null
        eingefuegt.clear()
        versuch.intValue++
    }
}
