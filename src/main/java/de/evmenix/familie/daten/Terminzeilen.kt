package de.evmenix.familie.daten

/** Terminzeilen im Chat-Text: einfügen, ansagen und die Ids der enthaltenen Termine. */
object Terminzeilen {

    /** Die Ids (mit Komma, je einmal) der Termine, deren Zeile im Text steht. */
    fun ids(text: String, paare: List<Pair<Int, String>>): String =
        paare.filter { (_, zeile) -> zeile.isNotBlank() && text.contains(zeile.trim()) }
            .map { it.first }.distinct().joinToString(",")

    /** Was ein Vorleser zur Kachel des Termins sagt. */
    fun ansage(termin: ChatTermin): String =
        listOf(termin.kopfzeile, termin.lang.ifBlank { termin.zeile })
            .filter { it.isNotBlank() }.joinToString(", ")

    /** Hängt die Zeile als eigene Zeile an; steht sie schon im Text, bleibt er (false). */
    fun einfuegen(text: String, zeile: String): Pair<String, Boolean> {
        val z = zeile.trim()
        if (z.isEmpty() || text.contains(z)) return text to false
        return (if (text.isBlank()) z else text.trimEnd() + "\n" + z) to true
    }
}
