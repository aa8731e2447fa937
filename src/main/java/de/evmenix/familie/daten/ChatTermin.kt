package de.evmenix.familie.daten

/** Ein Termin, den der Chat als Kachel zeigt und als Zeile einfügen kann. */
data class ChatTermin(
    val id: Int,
    val art: String,
    val wort: String,
    val lang: String,
    val gespraech: Boolean,
    val kurz: String,
    val tagLang: String,
    val zeit: String,
    val zeile: String,
    // Chip-Farben, standardmäßig leer.
    val bg: String = "",
    val fg: String = "",
    val rand: String = "",
    val aktiv: String = "",
) {
    /** Die Kopfzeile: Langform des Tages (sonst Kurzform) · Uhrzeit, leere Teile entfallen. */
    val kopfzeile
        get() = listOf(tagLang.ifBlank { kurz }, zeit).filter { it.isNotBlank() }.joinToString(" · ")
}
