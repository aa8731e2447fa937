package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Sitzung

// Legt die Person mit den eingegebenen Angaben an; `laeuft` ist während des
// Aufrufs gesetzt, die Rückmeldung landet in `fehler`.
suspend fun einladenAnlegen(
    sitzung: Sitzung,
    laeuft: MutableState<Boolean>,
    angaben: MutableState<Angaben>,
    fehler: MutableState<String?>,
) {
    laeuft.value = true
    // All three fields are read before the call suspends, so edits made while it runs are not
    // sent.
    fehler.value = sitzung.anlegen(angaben.value.vorname, angaben.value.nachname, angaben.value.email)
    // This is reset only after the reply is stored, so the screen never shows idle before the
    // result.
    laeuft.value = false
}
