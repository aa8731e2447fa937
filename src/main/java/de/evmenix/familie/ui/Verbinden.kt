/*
 * Builds the Compose screens for connecting through a twelve-digit code: a form for name and birth
 * date, a start page that polls the session and lists incoming and outgoing requests, a block for
 * sharing, typing in or renewing one's own code, and a page that shows a changing pin as a QR
 * image. Every value is read from Sitzung, and every action calls a Sitzung method or a suspend
 * helper from a coroutine scope remembered in the calling composable. Parents create small
 * MutableState holders and pass them down, so a child can open a sheet or dialog that the parent
 * composes. Errors travel as string keys. Each screen maps its known keys to texts at the matching
 * field and passes every other key through fehlerSatz.
 */
package de.evmenix.familie.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import de.evmenix.familie.R
import de.evmenix.familie.daten.MeAnfrage
import de.evmenix.familie.daten.MeAusgang
import de.evmenix.familie.daten.MeStand
import de.evmenix.familie.daten.MeZeichen
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.kartenlinie
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Monospace with extra letter spacing keeps the digits of the own code in MeBlock evenly spaced
 * and easy to read aloud.
 */
private val CODE_SCHRIFT = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 24.sp,
    fontWeight = FontWeight.SemiBold,
    letterSpacing = 2.sp,
)

/**
 * Seite mit Vorname, Nachname und Geburtsdatum. Mit [onZurueck] gibt es einen Zurück-Knopf.
 */
@Composable
fun AngabenSeite(sitzung: Sitzung, onZurueck: (() -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    // The name, error and busy states are kept as state objects as well as delegates, because the
    // objects themselves are handed to angabenSeiteAnlegen, which runs in a coroutine outside this
    // composable.
    val vornameState = rememberSaveable { mutableStateOf("") }
    var vorname by vornameState
    val nachnameState = rememberSaveable { mutableStateOf("") }
    var nachname by nachnameState
    // Holds the birth date as typed, in dd.MM.yyyy form. The calendar writes back the same form,
    // so typed and picked dates pass through identical checks.
    var geburtsdatum by rememberSaveable { mutableStateOf("") }
    // Null means no error. Every edit of any field sets it back to null, so an old message never
    // stays under changed input.
    val fehlerState = rememberSaveable { mutableStateOf<String?>(null) }
    var fehlerKey by fehlerState   // 'name', 'datum_*', 'alter' oder ein anderer Fehlercode
    // While busy, all fields, the calendar button and the main button are disabled and a spinner
    // shows. The value is saveable, so a recreated page keeps that state.
    val busyState = rememberSaveable { mutableStateOf(false) }
    var busy by busyState
    // Saveable, so an open calendar reopens after the activity is recreated.
    var kalenderOffen by rememberSaveable { mutableStateOf(false) }

    // Auch die Zurück-Geste bzw. der Systemknopf führt zurück.
    onZurueck?.let { BackHandler(onBack = it) }

    // The date picker is a dialog window, so composing it before the page content does not change
    // the page layout.
    if (kalenderOffen) {
        // vorher is the typed text converted by MeZeichen.datumIso, so a date already typed is
        // preselected. onWahl receives yyyy-MM-dd and stores it reformatted as dd.MM.yyyy. It also
        // clears the error and closes the dialog.
        GeburtsdatumKalender(
            vorher = MeZeichen.datumIso(geburtsdatum),
            onWahl = { iso ->
                geburtsdatum =
                    LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                fehlerKey = null
                kalenderOffen = false
            },
            onZu = { kalenderOffen = false },
        )
    }

    Seite {
        // The button appears only when a back action exists. The BackHandler above binds the same
        // callback to the system back.
        if (onZurueck != null) ZurueckKnopf(onZurueck)
        Kasten {
            Seitentitel(stringResource(R.string.me_angaben_titel))
            Satz(stringResource(R.string.me_angaben_satz), farbe = tinte)
            Satz(stringResource(R.string.me_angaben_wozu))

            // The text is resolved only while the key is 'name'. Each name field then shows it
            // only if that field itself is blank. After a press with only the last name empty,
            // only the last name field is marked.
            val nameFehlt = stringResource(R.string.me_name_fehlt).takeIf { fehlerKey == "name" }
            // Each name is cut to 100 characters on input. The blank check on submit still treats
            // whitespace-only names as missing.
            Feld(
                wert = vorname,
                onWert = { vorname = it.take(100); fehlerKey = null },
                label = stringResource(R.string.me_vorname),
                fehler = if (nameFehlt != null && vorname.isBlank()) nameFehlt else null,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
                aktiv = !busy
            )
            Feld(
                wert = nachname,
                onWert = { nachname = it.take(100); fehlerKey = null },
                label = stringResource(R.string.me_nachname),
                fehler = if (nameFehlt != null && nachname.isBlank()) nameFehlt else null,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
                aktiv = !busy
            )
            // The filter also removes spaces and any other characters before the ten-character
            // cut. Pasted text therefore keeps only its digits and dots.
            Feld(
                wert = geburtsdatum,
                // Nur Ziffern und Punkte, höchstens zehn Zeichen (TT.MM.JJJJ)
                onWert = { geburtsdatum = it.filter { c -> c.isDigit() || c == '.' }.take(10); fehlerKey = null },
                label = stringResource(R.string.me_geburtsdatum),
                hilfe = stringResource(R.string.me_geburtsdatum_beispiel),
                fehler = when (fehlerKey) {
                    "datum_form"   -> stringResource(R.string.me_datum_form)
                    "datum_falsch" -> stringResource(R.string.me_datum_falsch)
                    "alter"        -> stringResource(R.string.me_alter)
                    else           -> null
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                aktiv = !busy
            )

            // Geburtsdatum über den Kalender wählen
            Zweitknopf(
                text = stringResource(R.string.me_kalender),
                onClick = { kalenderOffen = true },
                modifier = Modifier.fillMaxWidth(),
                icon = R.drawable.ic_kalender,
                aktiv = !busy
            )

            // Freundliche Einzeilmeldung – `name`, `datum_*` und `alter` zeigen die Felder selbst.
            val minimalMeldung = when (fehlerKey) {
                in setOf("name", "datum_form", "datum_falsch", "alter") -> null
                else -> fehlerKey
            }
            // Any key outside the four field keys, for example a code returned while saving,
            // becomes a one-line sentence through fehlerSatz.
            if (minimalMeldung != null) {
                Meldung(text = fehlerSatz(minimalMeldung))
            }

            // The spinner row appears only while busy, between the fields and the main button.
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    EvmenixSchleife(Modifier.padding(end = 12.dp))
                }
            }

            // The checks run in order and the first match wins: names, then the text shape, then
            // whether datumIso accepts it, then the range, then the age. Only when all pass and
            // nothing is running does saving start.
            Hauptknopf(
                text = stringResource(R.string.me_angaben_knopf),
                aktiv = !busy,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val iso = MeZeichen.datumIso(geburtsdatum)
                    fehlerKey = when {
                        // Both names are required. A name made only of spaces counts as blank.
                        vorname.isBlank() || nachname.isBlank() -> "name"
                        // The pattern needs one or two digits for day and month and exactly four
                        // for the year. Single-digit and zero-padded days are both accepted, while
                        // a two-digit year yields 'datum_form'.
                        !Regex("""^\s*\d{1,2}\.\d{1,2}\.\d{4}\s*$""").matches(geburtsdatum) -> "datum_form"
                        // Text of the right shape that datumIso rejects counts as a wrong date,
                        // not a wrong format.
                        iso == null -> "datum_falsch"
                        // From here on iso is non-null, so parsing it is reached only for accepted
                        // dates. Future dates and years before 1900 are both 'datum_falsch'.
                        LocalDate.parse(iso).isAfter(LocalDate.now()) ||
                            LocalDate.parse(iso).year < 1900 -> "datum_falsch"
                        // The birth date plus sixteen years must not lie after today. On the
                        // sixteenth birthday itself the check passes; one day earlier it yields
                        // 'alter'. This matches the last selectable day in GeburtsdatumKalender.
                        LocalDate.parse(iso).plusYears(16L)
                            .isAfter(LocalDate.now()) -> "alter"
                        else -> null
                    }
                    if (fehlerKey == null && !busy && iso != null) {
                        // Reached only when every check passed and no save is running. On a
                        // non-null code from meAnlegen the page stays, and onZurueck is
                        // called only when that code is null. Any code that is not one of the
                        // four field keys is shown by Meldung below the fields.
                        scope.launch { angabenSeiteAnlegen(sitzung, iso, onZurueck, busyState, vornameState, nachnameState, fehlerState) }
                    }
                }
            )
        }

        // Only under the age error, a second box offers to set sitzung.alterWeg. What that flag
        // leads to is decided by Sitzung.
        if (fehlerKey == "alter") {
            Kasten {
                TextButton(
                    onClick = { sitzung.alterWeg = true },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.me_alter_weg), color = famBlauGedrueckt) }
            }
        }
    }
}

/** Startseite: zeigt Anfragen und den Verbinden-Block, oder die QR-Seite. */
@Composable
fun MeStartSeite(sitzung: Sitzung) {
    // Used as the effect key, so the polling below restarts with an immediate load whenever
    // wiederDa changes.
    val wiederDa = sitzung.wiederDa
    // Lädt den Stand sofort und danach alle zehn Sekunden neu.
    LaunchedEffect(wiederDa) {
        // The effect is declared before the early return for the QR page. Polling therefore keeps
        // running while QrSeite is shown, and stops only when this page leaves the composition or
        // its key changes.
        sitzung.meLaden()
        delay(10_000)
        while (true) {
            sitzung.meLaden()
            delay(10_000)
        }
    }

    // Saveable, so the QR page stays open after the activity is recreated.
    var qrZeigen by rememberSaveable { mutableStateOf(false) }

    if (qrZeigen) {
        QrSeite(sitzung) { qrZeigen = false }
        // Returning here replaces the whole start page with QrSeite. Its onZu clears the flag to
        // come back.
        return
    }

    Seite {
        Seitentitel(stringResource(R.string.gruss_ohne))
        MeAnfragen(sitzung)
        VerbindenBlock(sitzung, onQr = { qrZeigen = true }, onAngaben = {})
        Notruf()
    }
}

/**
 * Lists the stand held in sitzung.me: one AnfrageKarte per incoming request and one box per
 * outgoing request. Nothing is shown while me is null. It keeps its own flag for the code entry
 * sheet, separate from the one in VerbindenBlock.
 */
@Composable
fun MeAnfragen(sitzung: Sitzung) {
    val stand = sitzung.me ?: return
    val scope = rememberCoroutineScope()
    // Each meAnfragenInhalt opens the sheet through the setter.
    val codeEintippenState = remember { mutableStateOf(false) }
    var codeEintippenZeigen by codeEintippenState
    // key(anfrage.id) binds each card's remembered state (step, sending flag, hint) to its
    // request. That state moves with the request when the list changes, instead of staying at a
    // list position.
    for (anfrage in stand.eingang) key(anfrage.id) { AnfrageKarte(sitzung, anfrage) }
    // Outgoing boxes are not keyed. Each box's content depends only on that entry's stand and id.
    for (ausgang in stand.ausgang) {
        Kasten {
            meAnfragenInhalt(ausgang, scope, sitzung) { codeEintippenZeigen = it }
        }
    }
    // The sheet is composed after the list, and closing it clears the flag.
    if (codeEintippenZeigen) {
        CodeEintippenBlatt(sitzung) { codeEintippenZeigen = false }
    }
}

/**
 * Inhalt des Kastens fuer die ausgehende Anfrage, je nach ihrem Stand:
 * "wartet", "angenommen" oder nicht angenommen.
 */
@Composable
private fun ColumnScope.meAnfragenInhalt(
    ausgang: MeAusgang,
    scope: CoroutineScope,
    sitzung: Sitzung,
    setCodeEintippen: (Boolean) -> Unit,
) {
    // The stand string picks the branch. Any value other than 'wartet' or 'angenommen' is shown as
    // not accepted.
    when (ausgang.stand) {
        "wartet" -> {
            Text(
                stringResource(R.string.me_wartet),
                style = MaterialTheme.typography.titleSmall,
                color = tinte,
                modifier = Modifier.semantics { heading() },
            )
            Satz(stringResource(R.string.me_wartet_satz), farbe = tinte)
            // Withdrawing runs in the scope of MeAnfragen, so it is not cancelled when this box
            // switches to another branch after the next load.
            TextButton(
                onClick = { scope.launch { meAnfragenZurueckziehen(sitzung, ausgang) } },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.me_zurueckziehen), color = famBlauGedrueckt) }
        }
        "angenommen" -> {
            // A confirmation only, with no buttons. What happens to the request afterwards is left
            // to meAnfragenVerzoegert.
            Bestaetigung(stringResource(R.string.me_angenommen))
            // Laeuft neu an, sobald sich die Id der Anfrage aendert.
            LaunchedEffect(ausgang.id) { meAnfragenVerzoegert(sitzung, ausgang) }
        }
        else -> {
            // The warning icon has no content description, so screen readers skip it and read the
            // text beside it.
            Hinweisflaeche(
                stringResource(R.string.me_nicht_angenommen),
                icon = {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        tint = tinte,
                        modifier = Modifier.groesseWeiche(30.dp),
                    )
                },
            ) { Satz(stringResource(R.string.me_nicht_angenommen_satz), farbe = tinte, fett = true) }
            // setCodeEintippen(true) runs right after launch returns, without waiting for
            // meAnfragenGesehen, so the flag is set even if that call fails.
            Zweitknopf(
                text = stringResource(R.string.me_neu_eintippen),
                onClick = {
                    scope.launch { meAnfragenGesehen(sitzung, ausgang) }
                    setCodeEintippen(true)
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Plain acknowledgement: marks the outcome as seen without opening the code entry
            // sheet.
            TextButton(
                onClick = { scope.launch { meAnfragenGesehen(sitzung, ausgang) } },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.me_ok), color = famBlauGedrueckt) }
        }
    }
}

/**
 * Der me-Block: eigener Code, Teilen, Code eintippen (öffnet CodeEintippenBlatt), QR zeigen
 * über onQr und neuen Code vergeben.
 */
@Composable
fun VerbindenBlock(
    sitzung: Sitzung,
    onQr: () -> Unit,
    onAngaben: () -> Unit,
) {
    // MeBlock needs the context to start the share chooser.
    val context = LocalContext.current
    // This scope belongs to VerbindenBlock, so a renewal started from the dialog keeps running
    // after the dialog has left the composition.
    val scope = rememberCoroutineScope()

    // The three states are created here and handed down. MeBlock sets eintippen and neu and shows
    // fehler. This function composes the sheet and the dialog those flags open.
    val codeEintippenState = remember { mutableStateOf(false) }
    var codeEintippenZeigen by codeEintippenState
    val neu = remember { mutableStateOf(false) }
    val fehler = remember { mutableStateOf<String?>(null) }

    Kasten {
        MeBlock(sitzung, onAngaben, sitzung.me, context, onQr, codeEintippenState, neu, fehler)
    }

    // Composed outside Kasten so the sheet is not laid out inside its column; closing it clears
    // codeEintippenZeigen.
    if (codeEintippenZeigen) {
        CodeEintippenBlatt(sitzung) { codeEintippenZeigen = false }
    }

    // The dialog shows while neu is true. Confirming, cancelling and dismissing all set it back to
    // false.
    if (neu.value) MeNeuDialog(scope, sitzung, neu, fehler)
}

// Blatt zum Eintippen eines fremden Codes: Eingabefeld, Fehlertexte und Knopf zum Schicken der Anfrage.
@Composable
fun CodeEintippenBlatt(sitzung: Sitzung, onZu: () -> Unit) {
    // Only the typed code survives recreation. Error and sending state start fresh.
    var code by rememberSaveable { mutableStateOf("") }
    val fehlerState = remember { mutableStateOf<String?>(null) }
    var fehler by fehlerState
    val schickendState = remember { mutableStateOf(false) }
    var schickend by schickendState
    // gesperrtBis as text. Blank means no block. Any other text disables the send button and is
    // shown as a date through tagText.
    val gesperrt = sitzung.me?.gesperrtBis.orEmpty()
    val scope = rememberCoroutineScope()

    BlattVonUnten(onZu = onZu) {
        Seitentitel(stringResource(R.string.me_eintippen_titel))
        // When connected via a Fachstelle, the sheet shows only a notice and an OK button. The
        // early return skips the field and the send button.
        if (sitzung.ueberFachstelle) {
            Satz(stringResource(R.string.me_ueber_fachstelle), farbe = tinte, fett = true)
            Zweitknopf(stringResource(R.string.me_ok), onZu, Modifier.fillMaxWidth())
            return@BlattVonUnten
        }
        Satz(stringResource(R.string.me_eintippen_satz), farbe = tinte)

        /** Nur die Ziffern des Eintrags. */
        val ziffern = MeZeichen.ziffern(code)
        // Known keys get fixed texts. 'laenge' puts the current digit count into its text, for
        // example 7 for a seven-digit entry. Any other key, such as one returned by the request,
        // goes through fehlerSatz, and null shows nothing.
        val fehlertext =
            when {
                fehler == "gesperrt" -> stringResource(R.string.me_fehler_gesperrt, tagText(gesperrt))
                fehler == "vier" -> stringResource(R.string.me_fehler_vier)
                fehler == "laenge" -> stringResource(R.string.me_fehler_laenge, ziffern.length)
                fehler == "eigener" -> stringResource(R.string.me_fehler_eigener)
                fehler == "code_form" -> stringResource(R.string.me_fehler_pruef)
                fehler == "zu_viele" -> stringResource(R.string.me_fehler_zu_viele)
                else -> fehler?.let { fehlerSatz(it) }
            }

        Feld(
            code,
            {
                // Nur Ziffern nehmen, höchstens zwölf - ein Code hat zwölf, nicht mehr.
                code = MeZeichen.ziffern(it).take(12)
                // Every edit clears the error, so a message about the previous input disappears
                // while typing.
                fehler = null
            },
            label = stringResource(R.string.me_feld),
            fehler = fehlertext,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            placeholder = "0000 0000 0000",
            aktiv = !schickend,
            // Das Feld hält nur die Ziffern, die Vierergruppen zeigt die Darstellung: so bleibt der Cursor hinter der getippten Ziffer.
            visualTransformation = { t ->
                TransformedText(AnnotatedString(MeZeichen.anzeige(t.text)), object : OffsetMapping {
                    // Maps a raw digit offset to the display position by adding one for each full
                    // group of four before the cursor, but not right after a group. So 4 stays 4
                    // (before the gap), 5 becomes 6, and 12 becomes 14, the end of a fully grouped
                    // code.
                    override fun originalToTransformed(offset: Int) = offset + (offset - 1).coerceAtLeast(0) / 4
                    // Maps back by dropping one for every five display characters. So 5, just
                    // after the first gap, gives 4; 10 gives 8; and 14 gives 12.
                    override fun transformedToOriginal(offset: Int) = offset - offset / 5
                })
            },
        )

        // Checks run on the current digits. Exactly four digits get their own hint before the
        // general count check. Any count other than twelve gets the length hint. Then
        // MeZeichen.gueltig is tested, then a match with the own code. With no me stand loaded,
        // the own-code comparison is against null and never matches.
        Hauptknopf(
            stringResource(R.string.me_anfrage_schicken),
            {
                when {
                    ziffern.length == 4 -> fehler = "vier"
                    ziffern.length != 12 -> fehler = "laenge"
                    !MeZeichen.gueltig(ziffern) -> fehler = "code_form"
                    // Der eigene Code kann nicht angefragt werden.
                    ziffern == sitzung.me?.code -> fehler = "eigener"
                    else -> {
                        // The old message is cleared before sending, so nothing stale shows while
                        // the request runs.
                        fehler = null
                        // The guard stops a second request from starting while one is still
                        // running; schickend is switched through its state.
                        if (!schickend) scope.launch { codeEintippenBlattAnfragen(sitzung, ziffern, onZu, schickendState, fehlerState) }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            aktiv = !schickend && gesperrt.isBlank(),
        )
        // While a block is set, its date stays visible under the disabled button even if no error
        // key is set.
        if (gesperrt.isNotBlank())
            Satz(stringResource(R.string.me_fehler_gesperrt, tagText(gesperrt)), farbe = tinte)
    }
}

/** Das Datum der Sperre mit Wochentag; lässt es sich nicht lesen, bleibt der Text, wie er ist. */
private fun tagText(iso: String): String {
    // A parsed date is written with the full weekday name in front, using the DEUTSCH locale. Text
    // that does not parse as yyyy-MM-dd is returned unchanged, so the message still shows the raw
    // value.
    return runCatching {
            LocalDate.parse(iso)
                .format(DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy", DEUTSCH))
        }
        .getOrDefault(iso)
}

/**
 * Das eigene Zeichen als QR-Code anzeigen, bis eine neue Anfrage einer
 * Fachstelle im Eingang liegt.
 */
@Composable
internal fun QrSeite(sitzung: Sitzung, onZu: () -> Unit) {
    // System back closes the page the same way as the back button in QrSeiteInhalt.
    BackHandler(onBack = onZu)
    // Refreshed once per loop pass below. Each new value makes sitzung.meZeichen produce the pin
    // to draw.
    var takt by remember { mutableLongStateOf(MeZeichen.takt()) }
    // Snapshot of the Fachstelle request ids present when the page opens. Because it is remembered
    // once, later loads cannot add to it, and any new Fachstelle id ends the page.
    val bekannt = remember {
        val eingang = sitzung.me?.eingang ?: emptyList()
        eingang.filter { it.art == "fachstelle" }.map { it.id }.toSet()
    }

    // Keyed on Unit, so it runs once while the page is shown and is cancelled when the page
    // leaves.
    LaunchedEffect(Unit) {
        var loop = 0
        while (true) {
            takt = MeZeichen.takt()
            // Loading happens on passes 0, 3, 6 and so on. That is roughly every three seconds
            // plus the time of the load itself, while takt updates on every pass.
            if (loop % 3 == 0) {
                sitzung.meLaden()
                // Nach jedem Laden prüfen, ob eine neue Fachstelle-Anfrage eingegangen ist.
                val neu = (sitzung.me?.eingang ?: emptyList())
                    .any { it.art == "fachstelle" && it.id !in bekannt }
                // Leaving the loop is the only way out of it. Without a new Fachstelle request it
                // runs until the effect is cancelled.
                if (neu) break
            }
            loop++
            delay(1000)
        }
        // The page closes itself, so the start page comes back showing the new request.
        onZu()
    }

    // The pin is read on each recomposition, which the change of takt triggers about once a
    // second.
    val pin = sitzung.meZeichen(takt)
    // Rebuilt only when the pin changes; a blank pin or a failed encoding shows no image.
    val bild = remember(pin) { if (pin.isBlank()) null else runCatching { qrBild(pin) }.getOrNull() }
    // Resolved here because QrSeiteInhalt takes the spoken description as a parameter.
    val ansage = stringResource(R.string.me_qr_ansage)

    Seite { QrSeiteInhalt(onZu, bild, ansage) }
}

/** Beantwortet eine Anfrage (kennt / ja), sofern nicht schon eine Antwort läuft; das Ergebnis landet in [fehler]. */
private fun anfrageBeantworten(sitzung: Sitzung, anfrage: MeAnfrage, kennt: Boolean, ja: Boolean, fehler: MutableState<String?>, laeuft: MutableState<Boolean>, scope: CoroutineScope) {
    // Returns at once while an answer for this card is running. The card's buttons are disabled
    // through the same flag.
    if (laeuft.value) return
    scope.launch {
        laeuft.value = true
        // The returned value becomes the card's error. Null clears an earlier message, and any
        // other key is shown through fehlerSatz.
        fehler.value = sitzung.meAntworten(anfrage.id, kennt, ja)
        // Reset after the call, which enables the buttons again.
        laeuft.value = false
    }
}

/** Inhalt der QR-Seite: Zurück, Titel, Satz und das Bild [qr] mit der Ansage [beschreibung]. */
@Composable
private fun QrSeiteInhalt(
    onZurueck: () -> Unit,
    qr: Bitmap?,
    beschreibung: String,
) {
    ZurueckKnopf(onZurueck)
    Kasten {
        Seitentitel(stringResource(R.string.me_qr_titel))
        Satz(stringResource(R.string.me_qr_satz), farbe = tinte)
        // The white box with padding frames the code in white on any background, in addition to
        // the one-module margin from qrBild.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .background(Color.White)
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // With no bitmap, because the pin is blank or encoding failed, the white box stays
                // empty.
                qr?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = beschreibung,
                        modifier = Modifier.size(250.dp),
                        // Scharfe Pixelkanten für die QR-Module, keine Glättung.
                        filterQuality = FilterQuality.None,
                    )
                }
            }
        }
    }
}

/** Die QR-Matrix als Rasterbild: gesetzte Module schwarz, der Rest weiß. */
private fun qrBild(inhalt: String): Bitmap {
    // Width and height 0 let the writer return its smallest matrix, one cell per module plus the
    // margin. The bitmap is scaled up to 250 dp when drawn.
    val matrix = QRCodeWriter().encode(
        inhalt,
        BarcodeFormat.QR_CODE,
        0,
        0,
        mapOf(EncodeHintType.MARGIN to 1),
    )
    val schwarz = android.graphics.Color.BLACK
    val weiss = android.graphics.Color.WHITE
    // One pixel per matrix cell. ARGB_8888 holds the two opaque colors.
    val bild = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    for (x in 0 until matrix.width) {
        for (y in 0 until matrix.height) {
            // Every cell is written separately: set cells black, unset cells white.
            bild.setPixel(x, y, if (matrix.get(x, y)) schwarz else weiss)
        }
    }
    return bild
}

/**
 * Kalender zur Wahl des Geburtsdatums. Das gewählte Datum geht als Datumstext
 * (JJJJ-MM-TT) an [onWahl]. Wählbar sind nur Tage, die mindestens sechzehn Jahre
 * zurückliegen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GeburtsdatumKalender(
    vorher: String?,
    onWahl: (String) -> Unit,
    onZu: () -> Unit,
) {
    // All conversions use UTC because the picker's millisecond values mark UTC midnight.
    // Converting them in a local zone could move the result by a day.
    val zone = ZoneOffset.UTC
    // Spätestes wählbares Geburtsdatum: heute vor sechzehn Jahren.
    val spaetestens = LocalDate.now().minusYears(16)
    // vorher is yyyy-MM-dd. Null leaves the picker without a selection.
    val datum = vorher?.let { LocalDate.parse(it) }
    val start = datum?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
    // yearRange ends at the year of spaetestens. isSelectableDate then blocks the days of that
    // year that come after spaetestens.
    val zustand = rememberDatePickerState(
        initialSelectedDateMillis = start,
        // Ohne Vorgabe zeigt der Kalender zunächst Januar 1990.
        initialDisplayedMonthMillis = (datum ?: LocalDate.of(1990, 1, 1))
            .atStartOfDay(zone).toInstant().toEpochMilli(),
        yearRange = 1900..spaetestens.year,
        selectableDates = object : SelectableDates {
            // A day can be picked unless it lies after spaetestens. The day exactly sixteen years
            // ago is allowed, which matches the 'alter' check in AngabenSeite.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                !Instant.ofEpochMilli(utcTimeMillis)
                    .atZone(zone).toLocalDate().isAfter(spaetestens)
        },
    )
    // Confirm is enabled only with a selection. Cancel and dismiss both call onZu without changing
    // the typed value.
    DatePickerDialog(
        onDismissRequest = onZu,
        confirmButton = {
            TextButton(
                onClick = {
                    zustand.selectedDateMillis?.let {
                        // LocalDate.toString gives yyyy-MM-dd, the form onWahl parses.
                        onWahl(Instant.ofEpochMilli(it).atZone(zone).toLocalDate().toString())
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = zustand.selectedDateMillis != null,
            ) { Text(stringResource(R.string.me_kalender_ok), color = famBlauGedrueckt) }
        },
        dismissButton = {
            TextButton(
                onClick = onZu,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.eltern_abbrechen), color = tinte) }
        },
    ) {
        GeburtsdatumDatePicker(zustand, zone)
    }
}

/**
 * Inhalt des Geburtsdatum-Dialogs: der Picker mit dem gewählten Datum
 * (dd.MM.yyyy) als Überschrift.
 */
@Composable
private fun ColumnScope.GeburtsdatumDatePicker(
    state: DatePickerState,
    offset: ZoneOffset,
) {
    // Recomputed on each recomposition, so the headline follows the selection as it changes.
    val gewaehlt = state.selectedDateMillis?.let {
        Instant.ofEpochMilli(it).atZone(offset).toLocalDate()
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }
    // showModeToggle adds the switch between the calendar grid and typing the date.
    DatePicker(
        state = state,
        title = {
            Text(
                text = stringResource(R.string.me_geburtsdatum),
                modifier = Modifier.padding(start = 24.dp, top = 16.dp),
                color = tinteLeise,
                style = MaterialTheme.typography.labelLarge,
            )
        },
        headline = {
            // Ohne Auswahl steht ein Gedankenstrich.
            Text(
                text = gewaehlt ?: "–",
                color = tinte,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(start = 24.dp, bottom = 8.dp),
            )
        },
        showModeToggle = true,
    )
}

// Inhalt des me-Blocks im Verbinden-Bildschirm: eigener Code, Teilen,
// Code eintippen, QR zeigen und neuen Code vergeben.
@Composable
private fun ColumnScope.MeBlock(
    sitzung: Sitzung,
    onEinrichten: () -> Unit,
    stand: MeStand?,
    context: Context,
    onZeigen: () -> Unit,
    eintippen: MutableState<Boolean>,
    neu: MutableState<Boolean>,
    fehler: MutableState<String?>,
) {
    // Marked as a heading so screen readers can jump to the block.
    Text(
        stringResource(R.string.me_block_titel),
        style = MaterialTheme.typography.titleMedium,
        color = tinte,
        modifier = Modifier.semantics { heading() },
    )
    // Without meDa, only the setup prompt appears. The early return skips the code, sharing and
    // the three rows.
    if (!sitzung.meDa) {
        // Noch kein me-Code: erst einmal einrichten.
        Satz(stringResource(R.string.me_einrichten_satz), farbe = tinte)
        Hauptknopf(stringResource(R.string.me_einrichten), onClick = onEinrichten, modifier = Modifier.fillMaxWidth())
        return
    }

    // Der Code; sein Ansagetext liest die Ziffern einzeln vor,
    // ungruppiert.
    val code = stand?.anzeige.orEmpty()
    // Until the code is loaded, a spinner takes its place and the share button below stays
    // disabled.
    if (code.isNotBlank()) {
        Text(
            code,
            style = CODE_SCHRIFT,
            color = tinte,
            modifier = Modifier.semantics {
                // The digits are joined with spaces, so a code shown as '1234 5678 9012' is
                // announced digit by digit instead of as three numbers.
                contentDescription =
                    MeZeichen.ziffern(code)
                        .toCharArray().joinToString(" ")
            },
        )
    } else EvmenixSchleife()
    Satz(stringResource(R.string.me_block_satz), farbe = tinte)
    val schickTitel = stringResource(R.string.me_code_schicken)
    // The share text combines the code as displayed with the address from ladeAdresse.
    val schickText = stringResource(R.string.me_teilen_text, code, ladeAdresse(sitzung))
    // Sends plain text through a chooser, so the user picks the receiving app each time.
    val schicken = {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, schickText)
            }
            context.startActivity(Intent.createChooser(intent, schickTitel))
    }
    // Disabled while the code is blank, so an empty code is never shared.
    Hauptknopf(schickTitel, onClick = schicken, modifier = Modifier.fillMaxWidth(), aktiv = code.isNotBlank())
    HorizontalDivider(color = kartenlinie)
    // Sets the flag owned by VerbindenBlock, which then composes CodeEintippenBlatt outside this
    // box.
    Zeile(
        stringResource(R.string.me_code_eintippen),
        onClick = { eintippen.value = true },
        symbol = R.drawable.ic_eltern,
        beschreibung = stringResource(R.string.me_code_eintippen_unter),
    )
    HorizontalDivider(color = kartenlinie)
    // Calls onQr from VerbindenBlock. On the start page that switches to QrSeite.
    Zeile(
        stringResource(R.string.me_qr_zeigen),
        onClick = onZeigen,
        beschreibung = stringResource(R.string.me_qr_zeigen_unter),
    )
    HorizontalDivider(color = kartenlinie)
    // Only opens the confirmation. The renewal itself starts from MeNeuDialog.
    Zeile(
        stringResource(R.string.me_neu),
        onClick = { neu.value = true },
        beschreibung = stringResource(R.string.me_neu_unter),
    )
    // Shows the error state shared with MeNeuDialog, which passes it to verbindenBlockNeu.
    fehler.value?.let { Meldung(fehlerSatz(it)) }
}

// Rückfrage, bevor ein neuer me-Code vergeben wird.
@Composable
private fun MeNeuDialog(
    scope: CoroutineScope,
    sitzung: Sitzung,
    neu: MutableState<Boolean>,
    fehler: MutableState<String?>,
) {
    // Confirm closes the dialog first, then launches the renewal in the scope from VerbindenBlock,
    // which outlives the dialog.
    AlertDialog(
        onDismissRequest = { neu.value = false },
        title = { Text(stringResource(R.string.me_neu_frage)) },
        text = { Text(stringResource(R.string.me_neu_text)) },
        confirmButton = {
            TextButton(
                onClick = {
                    neu.value = false
                    scope.launch { verbindenBlockNeu(sitzung, fehler) }
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.me_neu_ja), color = famBlauGedrueckt) }
        },
        dismissButton = {
            TextButton(
                onClick = { neu.value = false },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.eltern_abbrechen), color = tinte) }
        },
    )
}

/**
 * Der Link, den „Code schicken“ mit verschickt.
 */
private fun ladeAdresse(sitzung: Sitzung): String =
    "https://app.example/me"

/**
 * Shows one incoming request as a two-step card. Step 1 asks whether the sender is known. Step 2
 * asks the actual question, with different texts for a Fachstelle request, for a session connected
 * via a Fachstelle, and for a person. Answers from step 2 go through anfrageBeantworten. The 'not
 * known' answer goes through anfrageKarteAntwort, which also receives the state behind offen.
 */
@Composable
fun AnfrageKarte(sitzung: Sitzung, anfrage: MeAnfrage) {
    // Answers run in this scope. If the card leaves the composition, for example after the next
    // load, a running answer is cancelled with it.
    val scope = rememberCoroutineScope()
    // Schritt 1 fragt, ob man die Person kennt; erst Schritt 2 stellt die eigentliche Frage.
    var schritt by rememberSaveable(anfrage.id) { mutableIntStateOf(1) }
    // Sending, error and hint use plain remember, so they reset on recreation. schritt is saved
    // and keyed by anfrage.id, so a different request starts again at step 1.
    val sendetState = remember { mutableStateOf(false) }
    val sendet by sendetState
    val fehlerState = remember { mutableStateOf<String?>(null) }
    val fehler by fehlerState
    val offenState = remember { mutableStateOf<String?>(null) }
    val offen by offenState
    // Requests with art 'fachstelle' get the Fachstelle texts in both steps.
    val fachstelle = anfrage.art == "fachstelle"
    // Ein offener Hinweis ersetzt die ganze Karte.
    val name = offen
    // A non-null offen is the name shown in the 'not connected' sentence that replaces the card.
    if (name != null) {
        Kasten { Satz(stringResource(R.string.me_nicht_verbunden, name)) }
        return
    }
    // White card with a rounded colored border and 10 dp between all children, including the
    // spinner and error at the end.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.dp, famBlauGedrueckt, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (schritt == 1) {
            Text(
                stringResource(R.string.me_kennen_titel, anfrage.name),
                style = MaterialTheme.typography.titleLarge,
                color = tinte,
                modifier = Modifier.semantics { heading() },
            )
            // A Fachstelle shows its extra line only when zusatz is not blank. A person shows the
            // birth date only when it is not blank.
            if (fachstelle) {
                if (anfrage.zusatz.isNotBlank()) {
                    Satz(stringResource(R.string.me_fachstelle, anfrage.zusatz), Modifier, tinte)
                }
                Satz(stringResource(R.string.me_begleiteter_umgang), Modifier, tinte)
            } else {
                if (anfrage.geburtsdatum.isNotBlank()) {
                    Satz(stringResource(R.string.me_geboren, anfrage.geburtsdatum), Modifier, tinte)
                }
                Satz(stringResource(R.string.me_kennen_satz, anfrage.name), Modifier, tinte)
                Satz(stringResource(R.string.me_selbst_angaben))
            }
            // Yes only moves to step 2. Nothing is sent yet.
            Hauptknopf(
                stringResource(R.string.me_ja_kenne),
                { schritt = 2 },
                Modifier.fillMaxWidth(),
                aktiv = !sendet,
            )
            Zweitknopf(
                stringResource(R.string.me_nein_kenne),
                {
                    // Only this "not known" answer can replace the card with a hint.
                    scope.launch { anfrageKarteAntwort(sitzung, anfrage, fachstelle, sendetState, fehlerState, offenState) }
                },
                Modifier.fillMaxWidth(),
                aktiv = !sendet,
            )
        } else {
            // Step 2 picks one of three cases in this order: Fachstelle request, session connected
            // via a Fachstelle, ordinary person.
            if (fachstelle) {
                // Title with zusatz when present, otherwise the variant without it.
                val ueberschrift = if (anfrage.zusatz.isNotBlank()) {
                    stringResource(R.string.me_fachstelle_titel, anfrage.zusatz)
                } else {
                    stringResource(R.string.me_fachstelle_titel_ohne)
                }
                Text(
                    ueberschrift,
                    style = MaterialTheme.typography.titleLarge,
                    color = tinte,
                    modifier = Modifier.semantics { heading() },
                )
                Satz(stringResource(R.string.me_fachstelle_satz, anfrage.name), Modifier, tinte)
                // The resting hint appears only on the Drin page and when the start data has
                // ohneFachstelle set. A null start hides it.
                if (sitzung.seite == Sitzung.Seite.Drin &&
                    sitzung.start?.ohneFachstelle == true
                ) {
                    Hinweisflaeche(null) { Satz(stringResource(R.string.me_fachstelle_ruht), farbe = tinte) }
                }
                // Yes and No differ only in the ja argument. Both disable while an answer is being
                // sent.
                Hauptknopf(
                    stringResource(R.string.karte_ja),
                    {
                        // Step 2 is only reached after "me_ja_kenne", so kennt is true.
                        anfrageBeantworten(sitzung, anfrage, true, true, fehlerState, sendetState, scope)
                    },
                    Modifier.fillMaxWidth(),
                    aktiv = !sendet,
                )
                Zweitknopf(
                    stringResource(R.string.karte_nein),
                    {
                        anfrageBeantworten(sitzung, anfrage, true, false, fehlerState, sendetState, scope)
                    },
                    Modifier.fillMaxWidth(),
                    aktiv = !sendet,
                )
            } else if (sitzung.ueberFachstelle) {
                // Über eine Fachstelle verbunden: hier gibt es nur das Nein.
                Satz(stringResource(R.string.me_ueber_fachstelle), Modifier, tinte, true)
                // The only choice here is No. The sentence above explains the restriction.
                Zweitknopf(
                    stringResource(R.string.karte_nein),
                    {
                        // The answer is sent as "no", the same as the plain "no" below.
                        anfrageBeantworten(sitzung, anfrage, true, false, fehlerState, sendetState, scope)
                    },
                    Modifier.fillMaxWidth(),
                    aktiv = !sendet,
                )
            } else {
                // Ordinary person: the title and sentences name the sender, followed by the Yes
                // and No answers.
                Text(
                    stringResource(R.string.me_schreiben_titel, anfrage.name),
                    style = MaterialTheme.typography.titleLarge,
                    color = tinte,
                    modifier = Modifier.semantics { heading() },
                )
                Satz(stringResource(R.string.me_schreiben_satz, anfrage.name), Modifier, tinte)
                Satz(stringResource(R.string.me_niemand_liest), Modifier, tinte)
                Hauptknopf(
                    stringResource(R.string.karte_ja),
                    {
                        anfrageBeantworten(sitzung, anfrage, true, true, fehlerState, sendetState, scope)
                    },
                    Modifier.fillMaxWidth(),
                    aktiv = !sendet,
                )
                Zweitknopf(
                    stringResource(R.string.karte_nein),
                    {
                        anfrageBeantworten(sitzung, anfrage, true, false, fehlerState, sendetState, scope)
                    },
                    Modifier.fillMaxWidth(),
                    aktiv = !sendet,
                )
                // Explains the meaning of No below the buttons. The protection hint follows in its
                // own surface.
                Satz(stringResource(R.string.me_nein_satz, anfrage.name))
                Hinweisflaeche(null) { Satz(stringResource(R.string.schutz_hinweis), farbe = tinte) }
            }
        }
        // The spinner is shown below whichever step is active and disappears when the answer clears
        // the flag.
        if (sendet) {
            // Shown while sendetState is true. The same state disables every button in both steps.
            EvmenixSchleife()
        }
        // The error state is shared with anfrageBeantworten and handed to anfrageKarteAntwort. Any
        // key it holds appears here through fehlerSatz.
        fehler?.let { Meldung(fehlerSatz(it)) }
    }
}
