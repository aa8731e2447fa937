package de.evmenix.familie.daten

/**
 * Ein Termin aus der API.
 * Der Status kommt als Farbwert und als Klartext.
 */
data class Termin(
    val id: Int,
    val datum: String,
    val wochentag: String,
    val zeit: String,
    val isoDatum: String,
    val isoStart: String,
    val art: String,
    val ort: String,
    /** Klartext des Status */
    val statusLabel: String,
    /** Farbwert des Status */
    val statusFarbe: String,
    val vergangen: Boolean,
    /** Absagen erlaubt */
    val absagbar: Boolean,
    val kalender: Boolean,
    /** Abweichungen als Klartext */
    val abweichungen: List<String>,
    val kurzfristig: Boolean,
    val ersatzOffen: Boolean,
    /** Vorgeschlagener, noch nicht gespeicherter Termin */
    val vorschlag: Boolean = false
) {
    /**
     * Vorschlag, wenn so markiert, mit Farbwert „vorschlag" oder mit id 0.
     */
    val istVorschlag: Boolean get() = vorschlag || statusFarbe == "vorschlag" || id == 0

    /**
     * Wochentag und Datum, leere Teile entfallen.
     */
    val tagZeile: String
        get() = listOf(wochentag, datum).filter { it.isNotBlank() }.joinToString(", ")

    /** Klartext des Termins zum Vorlesen, der Ort hinten an den Abweichungen */
    val ansage: String
        get() = Pruefung.terminAnsage(isoDatum, wochentag, datum, zeit, art, statusLabel, abweichungen + listOfNotNull(ort.ifBlank { null }))
}
