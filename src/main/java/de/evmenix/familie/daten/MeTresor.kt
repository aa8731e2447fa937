package de.evmenix.familie.daten

import android.content.Context

/**
 * Der Tresor des eigenen me-Kontos auf diesem Gerät, getrennt vom [Tresor]
 * der Anmeldung: eine Abmeldung lässt ihn stehen.
 */
class MeTresor(context: Context) {

    /** Code, Geheimnis und QR-Geheimnis des eigenen Kontos. */
    data class Eigen(val code: String, val geheimnis: String, val qr: String)

    private val sp = context.applicationContext.getSharedPreferences("me_tresor", Context.MODE_PRIVATE)

    var eigen: Eigen?
        get() {
            val code = sp.getString("code", null) ?: return null
            return Eigen(code, sp.getString("geheimnis", null) ?: "", sp.getString("qr", null) ?: "")
        }
        set(v) {
            val e = sp.edit()
            if (v == null) e.remove("code").remove("geheimnis").remove("qr")
            else e.putString("code", v.code).putString("geheimnis", v.geheimnis).putString("qr", v.qr)
            e.commit()
        }

    /** Der zuletzt geladene me-Stand als JSON-Text. */
    var stand: String?
        get() = sp.getString("stand", null)
        set(v) { sp.edit().apply { if (v == null) remove("stand") else putString("stand", v) }.commit() }

    fun vergessen() {
        sp.edit().clear().commit()
    }
}
