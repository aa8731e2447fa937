package de.evmenix.familie.ui

/** Sortiert aufsteigend nach dem Zeitpunkt im ersten Element, älteste zuerst. */
class ElternSeiteZeitpunktVergleich<T> : Comparator<Pair<String, T>> {
    override fun compare(a: Pair<String, T>, b: Pair<String, T>): Int =
        compareValues(zeitpunkt(a.first), zeitpunkt(b.first))
}
