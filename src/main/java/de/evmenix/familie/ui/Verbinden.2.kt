package de.evmenix.familie.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.MeZeichen
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.ui.theme.tinte
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Seite mit Vorname, Nachname und Geburtsdatum. */
@Composable
fun AngabenSeite(
    sitzung: Sitzung,
    scope: CoroutineScope,
    einwilligen: () -> Unit
) {
    // rememberSaveable keeps the inputs, the error code and busy across configuration changes.
    var vorname by rememberSaveable { mutableStateOf("") }
    var nachname by rememberSaveable { mutableStateOf("") }
    var geburtsdatum by rememberSaveable { mutableStateOf("") }
    var fehlerKey by rememberSaveable { mutableStateOf<String?>(null) }   // 'name', 'datum_*', 'alter' oder ein anderer Fehlercode
    var busy by rememberSaveable { mutableStateOf(false) }
    var kalenderHaken by rememberSaveable { mutableStateOf(false) }

    Seitenrahmen {
        Kasten {
            Seitentitel(stringResource(R.string.me_angaben_titel))
            Satz(stringResource(R.string.me_angaben_satz), farbe = tinte)
            Satz(stringResource(R.string.me_angaben_wozu))

            // Non-null only for "name". Each name field shows it only while that field is blank,
            // so a filled-in field loses the message.
            val nameFehlt = stringResource(R.string.me_name_fehlt).takeIf { fehlerKey == "name" }
            Feld(
                wert = vorname,
                nWert = { vorname = it.take(100); fehlerKey = null },
                label = stringResource(R.string.me_vorname),
                fehler = if (nameFehlt != null && vorname.isBlank()) nameFehlt else null,
                kb = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
                enabled = !busy
            )
            Feld(
                wert = nachname,
                nWert = { nachname = it.take(100); fehlerKey = null },
                label = stringResource(R.string.me_nachname),
                fehler = if (nameFehlt != null && nachname.isBlank()) nameFehlt else null,
                kb = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
                enabled = !busy
            )
            Feld(
                wert = geburtsdatum,
                // Nur Ziffern und Punkte, höchstens zehn Zeichen (TT.MM.JJJJ)
                nWert = { geburtsdatum = it.filter { c -> c.isDigit() || c == '.' }.take(10); fehlerKey = null },
                label = stringResource(R.string.me_geburtsdatum),
                hinweis = stringResource(R.string.me_geburtsdatum_beispiel),
                fehler = when (fehlerKey) {
                    "datum_form"   -> stringResource(R.string.me_datum_form)
                    "datum_falsch" -> stringResource(R.string.me_datum_falsch)
                    "alter"        -> stringResource(R.string.me_alter)
                    else           -> null
                },
                kb = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                enabled = !busy
            )

            // Geburtsdatum über den Kalender wählen
            Zweitknopf(
                text = stringResource(R.string.me_kalender),
                klick = { kalenderHaken = true },
                modifier = Modifier.fillMaxWidth(),
                vIcon = R.drawable.ic_kalender,
                enabled = !busy
            )

            // Freundliche Einzeilmeldung – `name`, `datum_*` und `alter` zeigen die Felder selbst.
            val minimalMeldung = when (fehlerKey) {
                in setOf("name", "datum_form", "datum_falsch", "alter") -> null
                else -> fehlerKey
            }
            if (minimalMeldung != null) {
                Meldung(text = fehlerSatz(minimalMeldung))
            }

            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    EvmenixSchleife(Modifier.padding(end = 12.dp))
                }
            }

            Hauptknopf(
                text = stringResource(R.string.me_angaben_knopf),
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                klick = {
                    val iso = MeZeichen.datumIso(geburtsdatum)
                    fehlerKey = when {
                        // Checks run in order and the first failing one wins. Names come first,
                        // then the TT.MM.JJJJ shape, then whether MeZeichen gives a real date.
                        // LocalDate.parse is only reached once iso is non-null.
                        vorname.isBlank() || nachname.isBlank() -> "name"
                        !Regex("""^\s*\d{1,2}\.\d{1,2}\.\d{4}\s*$""").matches(geburtsdatum) -> "datum_form"
                        iso == null -> "datum_falsch"
                        // Dates in the future or before the year 1900 count as wrong dates, not as
                        // an age problem.
                        LocalDate.parse(iso).isAfter(LocalDate.now()) ||
                            LocalDate.parse(iso).year < 1900 -> "datum_falsch"
                        // Someone must be at least 16 today. A person born 15 years and some
                        // months ago still gets "alter".
                        LocalDate.parse(iso).plusYears(16L)
                            .isAfter(LocalDate.now()) -> "alter"
                        else -> null
                    }
                    if (fehlerKey == null && !busy && iso != null) {
                        // Reached only when every check passed and no save is running. On a
                        // non-null code from angabenSetzen the page stays, and einwilligen is
                        // called only when that code is null.
                        scope.launch {
                            busy = true
                            // Any code returned here that is not one of the four field keys is
                            // shown by Meldung below the fields.
                            fehlerKey = sitzung.angabenSetzen(vorname, nachname, iso)
                            busy = false
                            if (fehlerKey == null) einwilligen()
                        }
                    }
                }
            )
        }

        // The extra box appears only while the age error is set. Any edit to a field clears
        // fehlerKey and hides it again.
        if (fehlerKey == "alter") {
            Kasten {
                Hauptknopf(
                    text = stringResource(R.string.me_alter_weg),
                    enabled = true,
                    modifier = Modifier.fillMaxWidth(),
                    klick = { sitzung.alterWeg = true }
                )
            }
        }
    }
}
