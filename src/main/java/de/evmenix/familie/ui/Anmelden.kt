/*
 * Builds the Compose screens shown before sign-in. StartSeite picks exactly one page from the
 * session's state, in a fixed order of priority, and falls back to code entry. On code entry a
 * code can be typed or read from a QR code through rememberScanner, which checks the camera
 * permission itself and reports any failure through a callback. Errors are kept as short string
 * keys, either in page state or in sitzung.anmeldeFehler, and are turned into text only while
 * rendering. The invite form and the invitation card share the same input fields and validation,
 * and both hand their state holders to coroutine steps so that results flow back into page state.
 */
package de.evmenix.familie.ui

import android.Manifest
import android.content.pm.PackageManager
import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import de.evmenix.familie.R
import de.evmenix.familie.daten.Pruefung
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import kotlinx.coroutines.launch

/**
 * Liefert eine Funktion, die den QR-Scanner startet; fehlt die Kamera-Erlaubnis,
 * wird vorher danach gefragt.
 */
@Composable
fun rememberScanner(onInhalt: (String) -> Unit, onVerwehrt: () -> Unit): () -> Unit {
    // Captured here so the returned lambda can check the camera permission each time it is called,
    // not once during composition.
    val context = LocalContext.current
    // Resolved during composition because stringResource is composable and oeffnen is a plain
    // function that cannot call it.
    val scanHinweis = stringResource(R.string.anmelden_scan_hinweis)
    // A scan result whose contents are null, as when the scan is cancelled, or blank never reaches
    // onInhalt. Only non-blank text is passed on.
    val scanLauncher = rememberLauncherForActivityResult(
        ScanContract(),
        onResult = remember(onInhalt) { { result: ScanIntentResult -> result.contents?.takeIf { inhalt -> inhalt.isNotBlank() }?.let(onInhalt) } },
    )
    // When the permission is granted, the scanner opens at once, so the user does not have to tap
    // a second time. A refusal goes to onVerwehrt, the same path as a scanner that fails to start.
    val rechtLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = remember(scanLauncher, scanHinweis, onVerwehrt) { { erlaubt: Boolean ->
            if (erlaubt) oeffnen(scanLauncher, scanHinweis, onVerwehrt) else onVerwehrt()
        } },
    )
    // The permission is checked again on every call, so a permission granted or revoked in system
    // settings takes effect on the next tap. Only a missing permission triggers the system dialog.
    return remember(context, scanLauncher, scanHinweis, onVerwehrt, rechtLauncher) { {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            oeffnen(scanLauncher, scanHinweis, onVerwehrt)
        } else {
            // The answer arrives in rechtLauncher's onResult above, not here.
            rechtLauncher.launch(Manifest.permission.CAMERA)
        }
    } }
}

/** Öffnet den Scanner; lässt er sich nicht starten, gilt das wie eine verweigerte Kamera. */
private fun oeffnen(
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    hinweis: String,
    onVerwehrt: () -> Unit,
) {
    // Any exception from launch, for example when no activity can handle the scan intent, is
    // reported through onVerwehrt. The caller then shows the same message as for a refused camera.
    try {
        // Restricts scanning to QR codes, shows the given prompt, turns off the beep and lets the
        // scan screen rotate.
        scanLauncher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(hinweis)
                .setBeepEnabled(false)
                .setOrientationLocked(false),
        )
    } catch (e: Exception) {
        onVerwehrt()
    }
}

/**
 * Seitenrahmen für die Start- und Anmeldeseiten: oben die Markenzeile, darunter der
 * scrollbare, auf 480 dp begrenzte Inhalt.
 */
@Composable
fun Seite(
    traeger: String = "",
    rolle: ScrollState = rememberScrollState(),
    inhalt: @Composable () -> Unit,
) = Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
    // Sits outside the scrolling box, so the brand line stays fixed at the top while the content
    // below scrolls.
    Markenzeile(traeger)
    // Modifier order matters here. imePadding comes before verticalScroll, so the scroll viewport
    // shrinks above the keyboard. navigationBarsPadding and the 16 dp padding come after it, so
    // they apply to the scrolled content and scroll along with it.
    Box(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rolle)
            .navigationBarsPadding()
            .padding(16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Fills the width up to 480 dp; on wider screens the column stays 480 dp wide and is
        // centred by the Box's TopCenter alignment. Children are spaced 14 dp apart.
        Column(
            Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) { inhalt() }
    }
}

/**
 * Startseite: zeigt je nach Zustand der Sitzung die Bestätigung, eine Einladung, den
 * Mail-Hinweis, das Einladen-Formular oder die Code-Eingabe.
 */
@Composable
fun StartSeite(sitzung: Sitzung) {
    // Each branch returns early, so only one page is composed. If both vorschau and mailAn are
    // set, for example, the confirmation page wins. Effects and state further down are not
    // composed while an earlier branch applies.
    sitzung.vorschau?.let { vorschau ->
        BestaetigenSeite(sitzung, vorschau)
        return
    }
    sitzung.einladungVorschau?.let { vorschau ->
        EinladungKarte(sitzung, vorschau)
        return
    }
    sitzung.mailAn?.let { adresse ->
        MailSeite(sitzung, adresse)
        return
    }
    if (sitzung.einladenOffen) {
        EinladenSeite(sitzung)
        return
    }
    // Keyed on Unit, so it runs once each time code entry enters composition. It runs again when
    // an earlier branch has taken over in between and then cleared.
    LaunchedEffect(Unit) { sitzung.wegPruefen() }
    val wegAn = sitzung.wegAn
    // Kept as a state object, not only as a delegate, so startCodePruefen can read and write the
    // field. rememberSaveable keeps the typed code across activity recreation.
    val eingabeState = rememberSaveable { mutableStateOf(sitzung.codeVorschlag ?: "") }
    var eingabe by eingabeState
    // Local keys are "leer", "qr" and "kamera". They are separate from sitzung.anmeldeFehler,
    // which is set on the session side.
    var fehler by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Ein vorgeschlagener Code wird einmal ins Feld übernommen und dann verbraucht.
    LaunchedEffect(sitzung.codeVorschlag) {
        // Setting codeVorschlag to null below restarts this effect with a null key, and that run
        // does nothing. A new suggestion therefore overwrites the field exactly once.
        sitzung.codeVorschlag?.let { eingabe = it }
        sitzung.codeVorschlag = null
    }

    // Ignored while a sign-in is running, so a second Done or tap cannot start a parallel check.
    // Blank input only sets "leer" and never reaches the session. The old session error is cleared
    // before a new check starts.
    fun absenden() {
        if (sitzung.anmeldenLaeuft) return
        fehler = when {
            eingabe.isBlank() -> "leer"
            else -> null
        }
        sitzung.anmeldeFehler = null
        if (fehler != null) return
        scope.launch { startCodePruefen(sitzung, eingabeState) }
    }

    /** Gescannter Inhalt: als Link lesen; passt er nicht, wird "qr" gemeldet. */
    fun linkAntwort(inhalt: String) {
        // The start notice is removed before reading. linkLesen returning false turns into "qr",
        // which shows the foreign-QR message; true clears the local error.
        sitzung.startHinweisWeg()
        fehler = if (sitzung.linkLesen(inhalt, true)) null else "qr"
    }

    // Scanned text goes through linkAntwort and is not written into the code field. A refused or
    // failing camera sets "kamera".
    val scannen = rememberScanner(
        onInhalt = ::linkAntwort,
        onVerwehrt = { fehler = "kamera" },
    )

    // Only composed while alterWeg is set; otherwise back presses fall through to the default
    // handling.
    if (sitzung.alterWeg) BackHandler { sitzung.alterWeg = false }

    Seite {
        if (sitzung.alterWeg) ZurueckKnopf { sitzung.alterWeg = false }
        when (sitzung.startHinweis) {
            Sitzung.StartHinweis.SelbstAbgemeldet ->
                Satz(stringResource(R.string.abgemeldet_selbst), Modifier, tinte, true)
            Sitzung.StartHinweis.NichtMehrAngemeldet, Sitzung.StartHinweis.ZugangAus ->
                Hinweisflaeche(stringResource(R.string.raus_titel)) {
                    // Falls back to a generic wording when the session has no name to show for the
                    // traeger.
                    val traeger = sitzung.traegerFuerSatz.ifBlank { stringResource(R.string.raus_traeger_unbekannt) }
                    Satz(
                        if (sitzung.startHinweis == Sitzung.StartHinweis.ZugangAus) {
                            stringResource(R.string.raus_zugang_aus, traeger)
                        } else {
                            stringResource(R.string.raus_text, traeger)
                        },
                        Modifier,
                        tinte,
                        true,
                    )
                }
            Sitzung.StartHinweis.Keiner -> Unit
        }
        // Reset by any edit in the code field, in onValueChange below.
        if (sitzung.codeAbgelehnt) {
            Satz(stringResource(R.string.start_nein_danach), Modifier, tinte, true)
        }
        if (sitzung.einladungAbgelehnt) {
            Satz(stringResource(R.string.karte_nein_danach), Modifier, tinte, true)
        }
        Kasten {
            Text(
                stringResource(R.string.start_titel),
                Modifier.semantics { heading() },
                color = tinte,
                style = MaterialTheme.typography.titleLarge,
            )
            // The wording switches when wegAn is true, because the page then also offers the
            // second path without a code.
            Satz(stringResource(if (wegAn) R.string.start_woher_beide else R.string.start_woher), Modifier, tinte)

            // The first matching case wins. A local "leer" beats any session error. "code_form"
            // only gets its own text when wegAn is true; otherwise it falls through to
            // startFehler. Session errors are hidden while a sign-in runs. Example: fehler null,
            // anmeldeFehler "code_alt" and no sign-in running gives the start_code_alt text.
            val fehlerText = when {
                fehler == "leer" -> stringResource(if (wegAn) R.string.start_code_leer_beide else R.string.start_code_leer)
                wegAn && sitzung.anmeldeFehler == "code_form" && !sitzung.anmeldenLaeuft -> stringResource(R.string.code_form_beide)
                fehler == "qr" -> stringResource(R.string.start_qr_fremd)
                fehler == "kamera" -> stringResource(R.string.anmelden_kamera_verwehrt)
                sitzung.anmeldeFehler != null && !sitzung.anmeldenLaeuft ->
                    startFehler(sitzung.anmeldeFehler, sitzung.traegerAus)
                else -> null
            }

            Text(
                stringResource(if (wegAn) R.string.code_feld_beide else R.string.code_feld),
                color = tinteLeise,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Every edit passes through Pruefung.codeImFeld before it is stored. It clears the
            // local error, the session error and the code-refusal notice, so stale messages vanish
            // as soon as the user types.
            OutlinedTextField(
                value = eingabe,
                onValueChange = {
                    eingabe = Pruefung.codeImFeld(it)
                    fehler = null
                    sitzung.anmeldeFehler = null
                    sitzung.codeAbgelehnt = false
                },
                modifier = Modifier.fillMaxWidth().then(
                    if (fehlerText != null) Modifier.semantics { error(fehlerText) } else Modifier,
                ),
                textStyle = TextStyle(
                    color = tinte,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 3.sp,
                ),
                placeholder = anmeldenCodePlatzhalter,
                supportingText = if (fehlerText != null) {
                    { Text(fehlerText, Modifier.semantics { liveRegion = LiveRegionMode.Assertive }) }
                } else {
                    null
                },
                isError = fehlerText != null,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { absenden() }),
                singleLine = true,
            )

            // A progress row is shown for as long as the session reports a running sign-in.
            if (sitzung.anmeldenLaeuft) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    EvmenixSchleife(Modifier.padding(end = 12.dp))
                    Satz(stringResource(R.string.start_prueft), Modifier, tinte, true)
                }
            }

            // This button is not disabled while a sign-in runs; absenden itself returns early
            // instead.
            Hauptknopf(stringResource(R.string.start_weiter), ::absenden, Modifier.fillMaxWidth())

            // Disabled during a sign-in. Both error sources are cleared before scanning, so an old
            // message does not sit next to a new scan result.
            Zweitknopf(
                text = stringResource(R.string.anmelden_scannen),
                onClick = {
                    fehler = null
                    sitzung.anmeldeFehler = null
                    scannen()
                },
                modifier = Modifier.fillMaxWidth(),
                rechts = R.drawable.ic_kamera,
                aktiv = !sitzung.anmeldenLaeuft,
            )
        }
        // Zweiter Weg: ohne Code eine Einladung anfordern.
        if (wegAn) {
            Kasten {
                Text(
                    stringResource(R.string.start_ohne_titel),
                    Modifier.semantics { heading() },
                    color = tinte,
                    style = MaterialTheme.typography.titleMedium,
                )
                Satz(stringResource(R.string.start_ohne_satz), Modifier, tinte)
                Satz(stringResource(R.string.start_ohne_fachkraft), Modifier, tinte)
                // Setting einladenOffen makes StartSeite return EinladenSeite on the next
                // composition. The session error is cleared first so it does not show up again
                // after returning.
                Zweitknopf(
                    text = stringResource(R.string.start_ohne_knopf),
                    onClick = {
                        sitzung.anmeldeFehler = null
                        sitzung.einladenOffen = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    rechts = R.drawable.ic_eltern,
                    aktiv = !sitzung.anmeldenLaeuft,
                )
            }
        }
    }
}

/**
 * Shared by the invite form and the invitation card. Each edit passes a fresh copy of Angaben to
 * onAngaben. Names are cut to 100 characters. The e-mail is cut to 190 characters and then
 * trimmed, so surrounding spaces count toward the cut. The error key "name" marks only the name
 * fields that are actually blank.
 */
@Composable
private fun AngabenFelder(
    angaben: Angaben,
    onAngaben: (Angaben) -> Unit,
    fehler: String?,
    aktiv: Boolean,
) {
    Feld(
        wert = angaben.vorname, onWert = { onAngaben(angaben.copy(vorname = it.take(100))) },
        label = stringResource(R.string.einladen_vorname),
        fehler = if (fehler == "name" && angaben.vorname.isBlank()) stringResource(R.string.einladen_name_fehlt) else null,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
        aktiv = aktiv,
    )
    Feld(
        wert = angaben.nachname, onWert = { onAngaben(angaben.copy(nachname = it.take(100))) },
        label = stringResource(R.string.einladen_nachname),
        fehler = if (fehler == "name" && angaben.nachname.isBlank()) stringResource(R.string.einladen_name_fehlt) else null,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
        aktiv = aktiv,
    )
    Feld(
        wert = angaben.email, onWert = { onAngaben(angaben.copy(email = it.take(190).trim())) },
        label = stringResource(R.string.einladen_email),
        fehler = if (fehler == "email") stringResource(R.string.einladen_email_falsch) else null,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Done,
        ),
        aktiv = aktiv,
    )
    Satz(stringResource(R.string.einladen_email_satz))
}

/** Prüft die Angaben; liefert "name", "email" oder null, wenn alles passt. */
private fun angabenFehler(a: Angaben): String? = when {
    a.vorname.isBlank() || a.nachname.isBlank() -> "name"
    !Patterns.EMAIL_ADDRESS.matcher(a.email.trim()).matches() -> "email"
    else -> null
}

/** Erklärt, wie eine Einladung abläuft und welche Regeln gelten. */
@Composable
private fun EinladungsRegeln() {
    // Shared explanation shown above the fields on both the invite form and the invitation card.
    Satz(stringResource(R.string.einladen_so), Modifier, tinte)
    Satz(stringResource(R.string.einladen_so_zeile), Modifier, tinte)
    Satz(stringResource(R.string.einladen_moderator_spaeter), Modifier, tinte)
    Satz(stringResource(R.string.einladen_regeln))
    Satz(stringResource(R.string.einladen_frist))
    Satz(stringResource(R.string.einladen_kein_amt))
    Hinweisflaeche(null, content = anmeldenSchutzHinweis)
}

/** Formular, mit dem man ohne Code eine Einladung anfordert. */
@Composable
private fun EinladenSeite(sitzung: Sitzung) {
    // Uses remember, unlike the code field in StartSeite, so these entries are not restored after
    // the activity is recreated. The state objects themselves are handed to einladenAnlegen.
    val scope = rememberCoroutineScope()
    val angabenState = remember { mutableStateOf(Angaben("", "", "")) }
    var angaben by angabenState
    val fehlerState = remember { mutableStateOf<String?>(null) }
    var fehler by fehlerState
    val laeuftState = remember { mutableStateOf(false) }
    var laeuft by laeuftState

    // Back and the back button both only close the form, which leads back to code entry in
    // StartSeite.
    BackHandler { sitzung.einladenOffen = false }

    Seite {
        ZurueckKnopf { sitzung.einladenOffen = false }

        Kasten {
        Seitentitel(stringResource(R.string.einladen_titel))
        EinladungsRegeln()

        // Any edit clears the current error, including one that came back from sending.
        AngabenFelder(angaben, { angaben = it; fehler = null }, fehler, aktiv = !laeuft)

        // Fehler zu Name und E-Mail stehen schon an den Feldern.
        when (fehler) {
            // Only errors that the fields do not show themselves appear as a message. "aus" has
            // its own text, and every other key goes through fehlerSatz.
            null, "name", "email" -> Unit
            "aus" -> Meldung(stringResource(R.string.einladen_aus))
            else -> Meldung(fehlerSatz(fehler))
        }

        // Validation runs on every tap and sets fehler even while sending is running. Sending
        // starts only when the entries are valid and nothing is running yet.
        Hauptknopf(
            text = stringResource(R.string.einladen_knopf),
            onClick = {
                fehler = angabenFehler(angaben)
                if (fehler == null && !laeuft) {
                    // Entries are passed as state, so the send step reads the current values.
                    // The flag and the error come back into this page's state.
                    scope.launch { einladenAnlegen(sitzung, laeuftState, angabenState, fehlerState) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            aktiv = !laeuft,
        )
        }
    }
}

/** Bestätigt, dass eine Mail an die angegebene Adresse unterwegs ist. */
@Composable
private fun MailSeite(sitzung: Sitzung, adresse: String) {
    // Clearing mailAn lets StartSeite fall through to the next branch on the next composition.
    BackHandler { sitzung.mailAn = null }

    Seite {
        Kasten {
            Seitentitel(stringResource(R.string.mail_titel))
            Satz(stringResource(R.string.mail_satz, adresse), Modifier, tinte, true)
            Satz(stringResource(R.string.mail_satz_nicht))

            Zweitknopf(
                text = stringResource(R.string.mail_zurueck),
                onClick = { sitzung.mailAn = null },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Eine erhaltene Einladung: annehmen mit eigenen Angaben oder ablehnen. */
@Composable
private fun EinladungKarte(sitzung: Sitzung, vorschau: Sitzung.EinladungVorschau) {
    // Same state layout as EinladenSeite, handed to einladungAnnehmen, which writes the running
    // flag and the error back.
    val scope = rememberCoroutineScope()
    val angabenState = remember { mutableStateOf(Angaben("", "", "")) }
    var angaben by angabenState
    val fehlerState = remember { mutableStateOf<String?>(null) }
    var fehler by fehlerState
    val laeuftState = remember { mutableStateOf(false) }
    var laeuft by laeuftState

    BackHandler { sitzung.einladungVorschau = null }

    // Used in the title, in the name notice and under the refuse button; a generic wording
    // replaces a blank sender.
    val name = vorschau.von.ifBlank { stringResource(R.string.eltern_anderer) }
    Seite {
        ZurueckKnopf { sitzung.einladungVorschau = null }

        Kasten {
        Seitentitel(stringResource(R.string.karte_titel, name))
        EinladungsRegeln()
        Satz(stringResource(R.string.karte_name_satz, name), Modifier, tinte)

        AngabenFelder(angaben, { angaben = it; fehler = null }, fehler, aktiv = !laeuft)

        // Invitation-specific keys get their own texts here; any other key falls back to
        // fehlerSatz.
        when (fehler) {
            null, "name", "email" -> Unit
            "einladung_fremd" -> Meldung(stringResource(R.string.einladung_code_fremd))
            "einladung_alt" -> Meldung(stringResource(R.string.einladung_code_alt))
            "kein_netz" -> Meldung(stringResource(R.string.fehler_kein_netz))
            else -> Meldung(fehlerSatz(fehler))
        }

        Hauptknopf(
            text = stringResource(R.string.karte_ja),
            onClick = {
                fehler = angabenFehler(angaben)
                if (fehler == null && !laeuft) {
                    scope.launch { einladungAnnehmen(sitzung, laeuftState, angabenState, fehlerState) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            aktiv = !laeuft,
        )

        // Refusal is left to the session and is blocked while acceptance is running.
        Zweitknopf(
            text = stringResource(R.string.karte_nein),
            onClick = { sitzung.einladungNein() },
            modifier = Modifier.fillMaxWidth(),
            aktiv = !laeuft,
        )
        Satz(stringResource(R.string.karte_nein_satz, name))
    }
    }
}

/** Fragt nach, bevor mit einem gelesenen Code angemeldet wird. */
@Composable
private fun BestaetigenSeite(sitzung: Sitzung, vorschau: Sitzung.CodeVorschau) {
    // Saveable, so an error from bestaetigenVorschau survives activity recreation; it is handed
    // over as a state object so the coroutine can set it.
    val scope = rememberCoroutineScope()
    val fehlerState = rememberSaveable { mutableStateOf<String?>(null) }
    val fehler by fehlerState

    BackHandler { sitzung.vorschau = null }

    Seite {
    Kasten {
        // With schutz set, or without a name, a neutral title is shown, so no name appears under
        // schutz.
        Text(
            if (vorschau.schutz || vorschau.name.isBlank()) stringResource(R.string.ja_titel_schutz)
            else stringResource(R.string.ja_titel, vorschau.name),
            Modifier.semantics { heading() },
            color = tinte,
            style = MaterialTheme.typography.titleLarge,
        )
        // Under schutz, only the schutz sentence is shown, and traeger and fachkraft are never
        // shown. Otherwise each line appears only when its value is not blank.
        if (vorschau.schutz) {
            Satz(stringResource(R.string.ja_schutz_satz), Modifier, tinte)
        } else {
            if (vorschau.traeger.isNotBlank())
                Satz(stringResource(R.string.ja_traeger, vorschau.traeger), Modifier, tinte)
            if (vorschau.fachkraft.isNotBlank())
                Satz(stringResource(R.string.ja_fachkraft, vorschau.fachkraft), Modifier, tinte)
        }

        if (sitzung.anmeldenLaeuft) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EvmenixSchleife(Modifier.padding(end = 12.dp))
                Satz(stringResource(R.string.anmelden_laeuft), Modifier, tinte, true)
            }
        }

        // Während die Anmeldung läuft, wird kein alter Fehler gezeigt.
        val f = if (sitzung.anmeldenLaeuft) null else fehler
        // An empty traeger is passed, so "traeger_aus" here always uses the wording without a
        // name.
        if (f != null) Meldung(startFehler(f, ""))

        // The guard in onClick keeps a second sign-in from starting while one is running, even
        // though the button stays enabled.
        Hauptknopf(
            if (vorschau.schutz) stringResource(R.string.ja_schutz_knopf)
            else stringResource(R.string.ja_knopf),
            onClick = { if (!sitzung.anmeldenLaeuft) scope.launch { bestaetigenVorschau(sitzung, fehlerState) } },
            modifier = Modifier.fillMaxWidth(),
        )
        // Under schutz, cancelling only drops the preview; otherwise the session's
        // vorschauAblehnen handles the refusal.
        Zweitknopf(
            if (vorschau.schutz) stringResource(R.string.ja_schutz_abbrechen)
            else stringResource(R.string.nein_knopf),
            onClick = {
                if (vorschau.schutz) sitzung.vorschau = null else sitzung.vorschauAblehnen()
            },
            modifier = Modifier.fillMaxWidth(),
            aktiv = !sitzung.anmeldenLaeuft,
        )
    }
    }
}

/** Übersetzt einen Fehlerschlüssel der Anmeldung in einen Satz für die Startseite. */
@Composable
private fun startFehler(code: String?, traeger: String): String = when (code) {
    "code_vier" -> stringResource(R.string.code_vier_ziffern)
    "code_alt" -> stringResource(R.string.start_code_alt)
    "code_fremd" -> stringResource(R.string.start_code_fremd)
    "einladung_fremd" -> stringResource(R.string.einladung_code_fremd)
    "einladung_alt" -> stringResource(R.string.einladung_code_alt)
    "traeger_aus" -> if (traeger.isNotBlank()) stringResource(R.string.start_traeger_aus, traeger)
    else stringResource(R.string.start_traeger_aus_ohne)
    "kein_netz" -> stringResource(R.string.start_kein_netz)
    else -> fehlerSatz(code)
}
