package de.evmenix.familie.daten

/** Ein Zeitfenster in Minuten — Start inklusiv, Ende exklusiv. */
data class Zeitfenster(val von: Int, val bis: Int) {
    /** Liegt ein Zeitpunkt (in Minuten) innerhalb dieses Fensters? */
    fun enthaelt(minute: Int): Boolean = minute in von until bis
}
