package de.evmenix.familie.daten

/** Eintrag der Fallliste einer Rolle. */
data class FallKurz(
    val id: Int, val titel: String, val rolle: String, val statusLabel: String,
    val naechster: NaechsterKurz?, val anzahlKommend: Int, val ungelesen: Int,
    val hilfeform: String = "",
    val kinder: String = "",
    val zustimmungOffen: Int = 0,        // offene Einwilligungen
    val berichte: Int = 0,
    val berichteVorab: Boolean = false,
    val eltern: ElternKurz? = null,
    val bereich: String = "",
    val einladung: Einladung? = null,
)
