/*
 * Builds a MeStand from a JSON object using only opt lookups, so a missing or mistyped key gives
 * an empty string, 0 or false instead of an exception. The eingang and ausgang arrays pass through
 * objekte before each element is mapped field by field. A missing anmelden object yields null.
 */
package de.evmenix.familie.daten

import org.json.JSONArray
import org.json.JSONObject

/**
 * Liest einen [MeStand] aus einem JSON-Objekt.
 */
object MeLesen {

    /**
     * When anzeige is absent or blank, it is derived from the same code value via
     * MeZeichen.anzeige.
     */
    fun stand(j: JSONObject): MeStand = MeStand(
        code = j.optString("code"),
        anzeige = j.optString("anzeige").ifBlank { MeZeichen.anzeige(j.optString("code")) },
        vorname = j.optString("vorname"),
        nachname = j.optString("nachname"),
        geburtsdatum = j.optString("geburtsdatum"),
        eingang = objekte(j.optJSONArray("eingang")).map {
            MeAnfrage(
                it.optInt("id"),
                it.optString("art"),
                it.optString("name"),
                it.optString("zusatz"),
                it.optString("geburtsdatum")
            )
        },
        ausgang = objekte(j.optJSONArray("ausgang")).map {
            MeAusgang(
                it.optInt("id"),
                it.optString("code"),
                it.optString("stand")
            )
        },
        anmelden = j.optJSONObject("anmelden")?.let {
            MeAnmeldung(
                it.optInt("id"),
                it.optString("adresse"),
                it.optString("code"),
                it.optBoolean("ohne_fachstelle")
            )
        },
        // Fehlt der Wert oder ist er null, bleibt das Datum leer.
        gesperrtBis = if (j.isNull("gesperrt_bis")) "" else j.optString("gesperrt_bis"),
        moderatorAuswahl = j.optBoolean("moderator_auswahl")
    )

    /**
     * A null array gives an empty list. Elements that are not JSON objects are dropped, so the
     * result may be shorter than a.length().
     */
    private fun objekte(a: JSONArray?): List<JSONObject> {
        if (a == null) return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }
}
