package de.evmenix.familie.daten

import android.content.Context

/**
 * Der Tresor der App: Schlüssel, Adresse, Namen, Sperre und die zuletzt
 * geladenen Stände. Alle Exemplare lesen und schreiben denselben privaten
 * Speicher, ein neues sieht also sofort, was ein anderes geschrieben hat.
 */
class Tresor(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences("tresor", Context.MODE_PRIVATE)

    private fun text(k: String, v: String?) = sp.edit().apply { if (v == null) remove(k) else putString(k, v) }.commit()
    private fun wahr(k: String, v: Boolean) = sp.edit().putBoolean(k, v).commit()
    private fun zahl(k: String, v: Int) = sp.edit().putInt(k, v).commit()

    var schluessel: String?
        get() = sp.getString("schluessel", null)
        set(v) { text("schluessel", v) }
    var adresse: String
        get() = sp.getString("adresse", null) ?: ""
        set(v) { text("adresse", v) }
    var vorname: String
        get() = sp.getString("vorname", null) ?: ""
        set(v) { text("vorname", v) }
    var traeger: String
        get() = sp.getString("traeger", null) ?: ""
        set(v) { text("traeger", v) }
    var traegerTelefon: String
        get() = sp.getString("traeger_telefon", null) ?: ""
        set(v) { text("traeger_telefon", v) }
    var ohneFachstelle: Boolean
        get() = sp.getBoolean("ohne_fachstelle", false)
        set(v) { wahr("ohne_fachstelle", v) }

    /** Die App-Sperre und ihr Code als "salz:hash" aus [Sperrregel.hashErzeugen]. */
    var sperreAn: Boolean
        get() = sp.getBoolean("sperre_an", false)
        set(v) { wahr("sperre_an", v) }
    var sperrCode: String?
        get() = sp.getString("sperr_code", null)
        set(v) { text("sperr_code", v) }

    /** Ob schon einmal um die Erlaubnis für Mitteilungen gebeten wurde. */
    var erlaubnisGefragt: Boolean
        get() = sp.getBoolean("erlaubnis_gefragt", false)
        set(v) { wahr("erlaubnis_gefragt", v) }

    /** Die eigene Erreichbarkeit in Minuten des Tages; ohne Angabe 8 bis 20 Uhr. */
    var erreichbarVon: Int
        get() = sp.getInt("erreichbar_von", 8 * 60)
        set(v) { zahl("erreichbar_von", v) }
    var erreichbarBis: Int
        get() = sp.getInt("erreichbar_bis", 20 * 60)
        set(v) { zahl("erreichbar_bis", v) }

    /** Zuletzt gemerkter Stand zu [name]: der Text und wann er gemerkt wurde. */
    fun stand(name: String): Pair<String, Long>? {
        val inhalt = sp.getString("stand_$name", null) ?: return null
        return inhalt to sp.getLong("stand_zeit_$name", 0L)
    }

    fun standMerken(name: String, inhalt: String) {
        sp.edit().putString("stand_$name", inhalt)
            .putLong("stand_zeit_$name", System.currentTimeMillis()).commit()
    }

    fun alleStaendeVergessen() {
        val e = sp.edit()
        sp.all.keys.filter { it.startsWith("stand_") }.forEach { e.remove(it) }
        e.commit()
    }

    /** Alles weg: Schlüssel, Adresse, Namen, Sperre, Stände. */
    fun allesLoeschen() {
        sp.edit().clear().commit()
    }
}
