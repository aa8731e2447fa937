package de.evmenix.familie.daten

import org.json.JSONObject

/** Meldet den Schlüssel beim Server ab. */
suspend fun Verbindung.abmelden(schluessel: String) {
    // Sends an empty JSON object as the body along with the key.
    post("abmelden", schluessel, JSONObject())
}
