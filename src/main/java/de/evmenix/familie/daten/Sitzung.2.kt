package de.evmenix.familie.daten

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Sitzung(
    private val entwicklung: Boolean,
    private val aktualisierer: Aktualisierer,
) {
    /** Ein eingegebener 6-stelliger Code wird bereits hier geprüft:
     *  erst am Server, ob es eine Einladung ist – das geht ohne Adresse. */
    suspend fun anmeldeCodePruefen(codeEingabe: String): String? {
        // While a check is running, this returns null at once, which looks the same as success to
        // the caller.
        if (anmeldenLaeuft) return null
        // Spaces and hyphens are dropped, so "12-34 56" becomes "123456" and counts as a six-digit
        // invitation code.
        val bereinigt = codeEingabe.filterNot { it.isWhitespace() || it == '-' }
        if (bereinigt.isNotEmpty() && bereinigt.all { it.isDigit() }) {
            return if (bereinigt.length != 6) {
                // Exactly four digits get their own error word; any other digit-only length other
                // than six gets "code_form".
                val wort = if (bereinigt.length == 4) "code_vier" else "code_form"
                anmeldeFehler = wort
                wort
            } else {
                anmeldenLaeuft = true
                anmeldeFehler = null
                codeAbgelehnt = false
                einladungAbgelehnt = false
                try {
                    einladungPruefen(bereinigt)
                } finally {
                    anmeldenLaeuft = false
                }
            }
        }
        // Input that is not digits only is passed on uncleaned as a possible group code.
        val gruppenCode = Pruefung.codeFinden(codeEingabe)
        if (gruppenCode == null) {
            anmeldeFehler = "code_form"
            return "code_form"
        }
        anmeldenLaeuft = true
        anmeldeFehler = null
        codeAbgelehnt = false
        try {
            val antwort = zentrale().post(
                "code", null, JSONObject().put("code", gruppenCode),
            )
            return when (antwort) {
                is Verbindung.Antwort.Ok -> {
                    // die Antwort zeigen, bevor eingetragen wird
                    val adresse = Pruefung.adresseAusEingabe(
                        antwort.json.optString("adresse"), entwicklung,
                    )
                    // If the server's address is rejected, no preview is stored and "unbekannt" is
                    // returned.
                    if (adresse == null) {
                        anmeldeFehler = "unbekannt"
                        "unbekannt"
                    } else {
                        vorschau = CodeVorschau(
                            gruppenCode, adresse,
                            antwort.json.optString("name"),
                            antwort.json.optString("traeger"),
                            antwort.json.optString("fachkraft"),
                            antwort.json.optBoolean("schutz"),
                        )
                        // Null means the preview is ready. Nothing is entered until
                        // vorschauBestaetigen runs.
                        null
                    }
                }
                is Verbindung.Antwort.Fehler -> {
                    val wort = if (antwort.wort == "adresse") "kein_netz" else antwort.wort
                    // Without a JSON body, traegerAus becomes an empty string, not null.
                    traegerAus = antwort.json?.optString("traeger").orEmpty()
                    anmeldeFehler = wort
                    wort
                }
            }
        } finally {
            anmeldenLaeuft = false
        }
    }

    /** Sie haben die Daten gesehen und tragen den Code ein. */
    suspend fun vorschauBestaetigen(): String? {
        val gesehen = vorschau ?: return null
        // NonCancellable lets the registration finish even if the caller is cancelled. The preview
        // is cleared only on success, so a failed attempt can be confirmed again.
        return withContext(NonCancellable) {
            val fehler = anmelden(gesehen.adresse, gesehen.code)
            if (fehler == null) vorschau = null
            fehler
        }
    }

    var wegAn by mutableStateOf(false)

    // ===== Einladung =====

    /** Die Einladung, die hinter einem 6-stelligen Code steckt. */
    var einladungVorschau by mutableStateOf<EinladungVorschau?>(null)

    /** Ob das Einladen offen ist; nach erfolgreichem Anlegen wieder aus. */
    var einladenOffen by mutableStateOf(false)

    /** An welche Adresse zuletzt eine Einladung ging. */
    var mailAn by mutableStateOf<String?>(null)

    var einladungAbgelehnt by mutableStateOf(false)

    private fun zentrale(): Verbindung =
        Verbindung("zentrale.example", entwicklung, aktualisierer.meineVersion)

    /** Fragt die Zentrale, ob „weg" an ist. */
    suspend fun wegPruefen() {
        val json = (zentrale().get("eltern/weg", null, false) as? Verbindung.Antwort.Ok)?.json
        // Any non-Ok answer or a missing "an" field leaves wegAn false.
        wegAn = json?.optBoolean("an") == true
    }

    /** Prüft einen Einladungscode am Server und merkt die Einladung vor. */
    private suspend fun einladungPruefen(code: String): String? {
        val antwort = zentrale().post(
            "code", null, JSONObject().put("code", code),
        )
        return when (antwort) {
            is Verbindung.Antwort.Ok -> {
                einladungVorschau = EinladungVorschau(
                    code, antwort.json.optString("von"))
                null
            }
            is Verbindung.Antwort.Fehler -> {
                // Serverfehler in die Wörter für die Anzeige übersetzen
                val wort = when (antwort.wort) {
                    "adresse" -> "kein_netz"
                    "code_fremd" -> "einladung_fremd"
                    "code_alt" -> "einladung_alt"
                    else -> antwort.wort
                }
                anmeldeFehler = wort
                wort
            }
        }
    }

    suspend fun anlegen(vorname: String, nachname: String, email: String): String? {
        val antwort = zentrale().post(
            "eltern/anlegen", null, JSONObject()
                .put("vorname", vorname.trim())
                .put("nachname", nachname.trim())
                .put("email", email.trim()),
        )
        return when (antwort) {
            is Verbindung.Antwort.Ok -> {
                mailAn = email.trim(); einladenOffen = false; null
            }
            is Verbindung.Antwort.Fehler -> when (antwort.wort) {
                "adresse", "aus" -> "aus"
                else -> antwort.wort
            }
        }
    }

}
