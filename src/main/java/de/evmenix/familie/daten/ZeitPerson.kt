package de.evmenix.familie.daten

/**
 * Eine Person mit ihrem Tagesplan (Fenster je Tag).
 * geaendertVon / geaendertBis: optionaler Zeitraum (sonst null).
 */
data class ZeitPerson(
    val personId: Int,
    val name: String,
    val istSelbst: Boolean,
    val rolle: String,
    val tage: Map<String, List<Handlungen.Fenster>>,
    val geaendertVon: String? = null,
    val geaendertBis: String? = null,
)
