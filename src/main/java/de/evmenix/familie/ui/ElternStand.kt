package de.evmenix.familie.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.evmenix.familie.daten.Eltern
import de.evmenix.familie.daten.Ergebnis

/**
 * Gebündelter Zustand der Seite: die geladenen Eltern-Daten, das letzte Ergebnis und ein
 * Zähler `versuch`, der nach erfolgreichen Änderungen erhöht wird.
 */
class ElternStand {
    /**
     * Each property is Compose snapshot state, so composition reading it recomposes on change.
     */
    var eltern: Eltern? by mutableStateOf(null)
    var ergebnis: Ergebnis? by mutableStateOf(null)
    /**
     * An int state avoids boxing on each increment.
     */
    var versuch by mutableIntStateOf(0)
}
