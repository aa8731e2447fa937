package de.evmenix.familie.daten

/**
 * Die zwei Zeitfenster: `gemeinsam` ist der gemeinsame Rahmen, falls es einen gibt;
 * `ich` ist deine eigene Zeit.
 */
data class Erreichbar(
    val gemeinsam: Zeitfenster?,
    val ich: Zeitfenster,
    /** Dein Fenster ist eigene Zeit. */
    val eigen: Boolean,
    /** Wenn gesetzt: der Tag, ab dem dein Fenster gilt. */
    val aendernAb: String?,
)
