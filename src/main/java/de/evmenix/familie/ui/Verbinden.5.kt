package de.evmenix.familie.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import de.evmenix.familie.R
import de.evmenix.familie.daten.MeZeichen
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.ui.theme.tinte
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

// Blatt zum Eintippen eines fremden Codes: Eingabefeld, Fehlertexte und Knopf zum Schicken der Anfrage.
@Composable
fun CodeEintippenBlatt(sitzung: Sitzung, onZu: () -> Unit) {
    // Only the entry survives a configuration change; the error and sending flag start over.
    var code by rememberSaveable { mutableStateOf("") }
    var fehler by remember { mutableStateOf<String?>(null) }
    var schickend by remember { mutableStateOf(false) }
    // Empty when there is no me or no lock, so a blank value means not locked.
    val gesperrt = sitzung.me?.gesperrtBis.orEmpty()
    val scope = rememberCoroutineScope()

    BlattVonUnten(onZu = onZu) {
        Seitentitel(stringResource(R.string.me_eintippen_titel))
        if (sitzung.ueberFachstelle) {
            Satz(stringResource(R.string.me_ueber_fachstelle), farbe = tinte, fett = true)
            Zweitknopf(stringResource(R.string.me_ok), onZu, Modifier.fillMaxWidth())
            // Leaves the sheet content early, so only the note and the OK button are shown.
            return@BlattVonUnten
        }
        Satz(stringResource(R.string.me_eintippen_satz), farbe = tinte)

        /** Nur die Ziffern des Eintrags. */
        val ziffern = MeZeichen.ziffern(code)
        /** Der Eintrag, wie er im Feld angezeigt wird. */
        val anzeige = MeZeichen.anzeige(code)
        val fehlertext =
            when {
                fehler == "gesperrt" -> stringResource(R.string.me_fehler_gesperrt, tagText(gesperrt))
                fehler == "vier" -> stringResource(R.string.me_fehler_vier)
                // The message includes how many digits were entered.
                fehler == "laenge" -> stringResource(R.string.me_fehler_laenge, ziffern.length)
                fehler == "eigener" -> stringResource(R.string.me_fehler_eigener)
                fehler == "code_form" -> stringResource(R.string.me_fehler_pruef)
                fehler == "zu_viele" -> stringResource(R.string.me_fehler_zu_viele)
                else -> fehler?.let { fehlerSatz(it) }
            }

        Feld(
            anzeige,
            {
                // Nur Ziffern nehmen, höchstens zwölf - ein Code hat zwölf, nicht mehr.
                val ohne = MeZeichen.ziffern(it).take(12)
                code = ohne
                // Any edit clears the last error.
                fehler = null
            },
            label = stringResource(R.string.me_feld),
            error = fehlertext,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            placeholder = "0000 0000 0000",
            enabled = !schickend,
            singleLine = true,
        )

        Hauptknopf(
            stringResource(R.string.me_anfrage_schicken),
            {
                // Order matters: exactly four digits gets its own message before the general
                // length check, and the check form is tested only on a full twelve digits.
                when {
                    ziffern.length == 4 -> fehler = "vier"
                    ziffern.length != 12 -> fehler = "laenge"
                    !MeZeichen.gueltig(ziffern) -> fehler = "code_form"
                    // Der eigene Code kann nicht angefragt werden.
                    ziffern == sitzung.me?.code -> fehler = "eigener"
                    else -> {
                        fehler = null
                        // The guard stops a second request from starting while one is still
                        // running; schickend is switched through the callback.
                        if (!schickend) scope.launch { anfrageSchicken(sitzung, ziffern, onZu, { schickend = it }) { fehler = it } }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !schickend && gesperrt.isBlank(),
        )
        // While locked the button is disabled, so this sentence tells the user why.
        if (gesperrt.isNotBlank())
            Satz(stringResource(R.string.me_fehler_gesperrt, tagText(gesperrt)), farbe = tinte)
    }
}

/** Das Datum der Sperre mit Wochentag; lässt es sich nicht lesen, bleibt der Text, wie er ist. */
private fun tagText(iso: String): String {
    // Expects an ISO date; anything unreadable is shown unchanged.
    return runCatching {
            LocalDate.parse(iso)
                .format(DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy", DEUTSCH))
        }
        .getOrDefault(iso)
}
