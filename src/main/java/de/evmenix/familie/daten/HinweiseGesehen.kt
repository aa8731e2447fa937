package de.evmenix.familie.daten

/**
 * Gesehen melden: holt die Hinweise und merkt sich deren Stand als
 * gesehen. Er wird NUR dann gespeichert, wenn der Schlüssel zum gerade
 * gespeicherten Tresor gehört.
 */
suspend fun Sitzung.hinweiseGesehen(schluessel: String) {
    val antwort = verbindung().get("hinweise", schluessel, vordergrund = true)
    // The key is checked after the request, so a vault swapped while it was pending stores
    // nothing.
    if (antwort is Verbindung.Antwort.Ok &&
        Schluesselregel.gilt(schluessel, tresor.schluessel)
    ) {
        val stand = antwort.json.optString("stand").ifEmpty { null }
        if (stand != null) Hinweise.gesehen(kontext, stand)
    }
}
