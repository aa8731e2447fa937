package de.evmenix.familie.ui

import de.evmenix.familie.daten.ElternDatei

/** Was gerade offen ist: eine Datei eines Eintrags oder der Verlauf. */
internal sealed interface Offen {
    data class Datei(val eintrag: Int, val datei: ElternDatei) : Offen
    data object Verlauf : Offen
}
