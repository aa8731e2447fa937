package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Sitzung

// Lässt die Sitzung den eingegebenen Anmelde-Code prüfen.
suspend fun startCodePruefen(
    sitzung: Sitzung,
    code: MutableState<String>,
) {
    // The code is read once at call time; later edits to the field are not checked here.
    sitzung.anmeldeCodePruefen(code.value)
}
