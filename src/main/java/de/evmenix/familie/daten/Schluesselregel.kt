package de.evmenix.familie.daten

/**
 * Die Sicherheitsregel des Tresors, an EINER Stelle: Daten gehören nur
 * zum gerade gespeicherten Tresor.
 */
object Schluesselregel {
    /** Gelten in dieser Antwort die Daten des gespeicherten Tresors? */
    fun gilt(gesendet: String?, imTresor: String?): Boolean =
        gesendet != null && imTresor != null && gesendet == imTresor
}
