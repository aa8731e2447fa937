package de.evmenix.familie.daten

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Ob die Anmeldung ohne Fachstelle läuft; die Ansicht wählt danach ihre Worte. */
object OhneFachstelleAn {
    var an by mutableStateOf(false)
}
