/*
 * Compose screens for a contact form, a list of reports with their feedback threads, a feedback
 * sheet for one report, and a page-by-page PDF reader, all reading and writing through the
 * passed-in Sitzung. Both forms follow the same pattern: a `gesendet` flag locks the send button,
 * a coroutine from rememberCoroutineScope calls the send helper with the state holders, and an
 * Ergebnis with ok set replaces the form with a confirmation. BerichtLesenSeite downloads a file,
 * opens it on the IO dispatcher, and hands it to Seiten, which lays out one SeiteBild per page at
 * the current zoom width. Leaving the reader runs BerichtLesenAufraeumen, which calls schliessen
 * on the document and berichteVergessen on the session.
 */
package de.evmenix.familie.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Bericht
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Kontakt
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.ui.theme.erledigt
import de.evmenix.familie.ui.theme.flaecheGefuellt
import de.evmenix.familie.ui.theme.grund
import de.evmenix.familie.ui.theme.karte
import de.evmenix.familie.ui.theme.kartenlinie
import de.evmenix.familie.ui.theme.knopfForm
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState

/**
 * Die Kontaktseite: Telefon, E-Mail und Adresse lesen und ändern.
 */
@Composable
fun KontaktSeite(sitzung: Sitzung, onZurueck: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means no load has returned a value yet; the branch at the `kontakt.value == null` check
    // uses this to show the loading or error view instead of the form.
    val kontakt = remember { mutableStateOf<Kontakt?>(null) }
    val ladeFehler = remember { mutableStateOf<String?>(null) }
    // Retry counter used only as the LaunchedEffect key: incrementing it, for example from 0 to 1
    // after tapping the retry button, restarts the load.
    val ladeVersuch = remember { mutableIntStateOf(0) }

    // Saveable, so typed values survive recreation; null here means not yet filled from the
    // server, which is different from an empty string the user cleared.
    val telefon = rememberSaveable { mutableStateOf<String?>(null) }
    val email = rememberSaveable { mutableStateOf<String?>(null) }
    val adresse = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the sending flag and the last result are not restored after recreation,
    // unlike the field values.
    val gesendet = remember { mutableStateOf(false) }
    val ergebnis = remember { mutableStateOf<Ergebnis?>(null) }

    // Runs on first composition and again on every change of ladeVersuch; each run copies the
    // error from the result into ladeFehler before looking at the value.
    LaunchedEffect(ladeVersuch.intValue) {
        val b = sitzung.kontaktLaden()
        ladeFehler.value = b.fehler
        b.wert?.let {
            kontakt.value = it
            // Each field is filled only while still null, so a reload does not overwrite values
            // the user already typed or that were restored from saved state.
            if (telefon.value == null) telefon.value = it.telefon
            if (email.value == null) email.value = it.email
            if (adresse.value == null) adresse.value = it.adresse
        }
    }

    BackHandler(onBack = onZurueck)
    Seite(sitzung.traeger) {
        val e = ergebnis.value
        ZurueckKnopf(onZurueck)
        Seitentitel(stringResource(R.string.kontaktdaten))

        // A successful result replaces the whole form, and a blank satz falls back to the default
        // text; return@Seite skips the rest of the page content.
        if (e != null && e.ok) {
            Bestaetigung(e.satz.ifBlank { stringResource(R.string.kontakt_geprueft) })
            Hauptknopf(stringResource(R.string.fertig), onZurueck, Modifier.fillMaxWidth())
            return@Seite
        }

        // Three cases before the form appears: no value and no error shows a loading line, an
        // error shows a message with a retry button, and a loaded contact falls through to the
        // fields.
        if (kontakt.value == null) {
            val fehler = ladeFehler.value
            if (fehler == null) {
                Satz(stringResource(R.string.laedt_kurz), Modifier, tinte, true)
            } else {
                // Both "kein_netz" and "adresse" map to the same offline text; every other code
                // goes through fehlerSatz.
                Meldung(
                    when (fehler) {
                        "kein_netz", "adresse" -> stringResource(R.string.kontakt_ohne_netz)
                        else -> fehlerSatz(fehler)
                    }
                )
                Zweitknopf(
                    stringResource(R.string.erneut),
                    onClick = { ladeVersuch.intValue++ },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            return@Seite
        }

        Satz(stringResource(R.string.kontakt_erklaerung))

        // Each edit is cut with take, so pasting 100 characters into the phone field keeps only
        // the first 80; the limits are 80, 190 and 255 for the three fields.
        Feld(
            wert = telefon.value ?: "",
            onWert = { telefon.value = it.take(80) },
            label = stringResource(R.string.kontakt_telefon),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        // The inline email error appears only for the exact code "feld:email"; the general message
        // further down excludes that code so the same problem is not reported twice.
        Feld(
            wert = email.value ?: "",
            onWert = { email.value = it.take(190) },
            label = stringResource(R.string.kontakt_email),
            fehler = if (e?.code == "feld:email") stringResource(R.string.kontakt_email_falsch) else null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        Feld(
            wert = adresse.value ?: "",
            onWert = { adresse.value = it.take(255) },
            label = stringResource(R.string.kontakt_adresse),
            zeilen = 2,
            hilfe = stringResource(R.string.kontakt_adresse_hilfe)
        )

        if (e != null && !e.ok && e.code != "feld:email") {
            Meldung(handlungsFehler(e, R.string.kontakt_ohne_netz_senden))
        }

        // The label and the aktiv flag both follow gesendet; the check inside onClick also catches
        // a second tap that arrives before recomposition disables the button.
        Hauptknopf(
            stringResource(if (gesendet.value) R.string.wird_gesendet else R.string.kontakt_senden),
            onClick = {
                if (!gesendet.value) {
                    gesendet.value = true
                    // Nothing in this composable sets gesendet back to false or fills ergebnis;
                    // both holders are passed to kontaktAbsenden along with the three field
                    // states.
                    scope.launch {
                        kontaktAbsenden(sitzung, telefon, email, adresse, gesendet, ergebnis)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            aktiv = !gesendet.value
        )
    }
}

/**
 * Die Berichte eines Falls, jeweils mit dem Faden der Rückmeldungen dazu.
 */
@Composable
fun BerichteSeite(
    sitzung: Sitzung,
    fallId: Int,
    berichte: List<Bericht>,
    onLesen: (Bericht) -> Unit,
    onErfolg: () -> Unit,
    onZurueck: () -> Unit
) {
    // Holds the report whose feedback sheet is open; null means no sheet, and the sheet is
    // composed after the page at the end of this function.
    val antworten = remember { mutableStateOf<Bericht?>(null) }
    BackHandler(onBack = onZurueck)
    Seite(sitzung.traeger) {
        ZurueckKnopf(onZurueck)
        Seitentitel(stringResource(R.string.berichte))

        // With an empty list only the empty-state text appears, since the loop below then draws no
        // cards.
        if (berichte.isEmpty()) {
            Leerzustand(stringResource(R.string.berichte_keine))
        }

        for (b in berichte) {
            Kasten {
                Text(b.titel, style = MaterialTheme.typography.titleMedium, color = tinte)

                if (b.vorab) Marke(stringResource(R.string.bericht_entwurf), "info")

                // Joins the non-blank parts with " · "; a type "Hilfeplan" with a blank period
                // gives just "Hilfeplan", and with both missing kopf is empty and the check below
                // skips the Text.
                val kopf = listOfNotNull(
                    b.typ?.takeIf { it.isNotBlank() },
                    b.zeitraum?.takeIf { it.isNotBlank() }
                        ?.let { stringResource(R.string.bericht_zeitraum, it) }
                ).joinToString(" · ")
                if (kopf.isNotBlank()) {
                    Text(
                        kopf,
                        style = MaterialTheme.typography.bodyMedium,
                        color = tinteLeise
                    )
                }
                if (b.vorab) {
                    Satz(stringResource(R.string.bericht_vorab_satz), Modifier, tinte)
                }

                Zweitknopf(
                    stringResource(R.string.bericht_lesen),
                    onClick = { onLesen(b) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = R.drawable.ic_datei
                )

                for (z in b.faden) {
                    // Own entries get the fixed "you" label; others use z.wer when it is
                    // non-blank, else the generic caseworker label.
                    val wer = when {
                        z.ich -> stringResource(R.string.blase_sie)
                        else -> z.wer?.takeIf { it.isNotBlank() }
                            ?: stringResource(R.string.ihre_fachkraft)
                    }
                    // wer is never null, so this header always has at least one part; for an own,
                    // completed entry with art "aenderung" and no section or date it reads label ·
                    // aenderung · bearbeitet label.
                    val kopf = listOfNotNull(
                        wer,
                        z.art?.takeIf { it.isNotBlank() },
                        z.abschnitt?.takeIf { it.isNotBlank() }
                            ?.let { stringResource(R.string.bericht_zu, it) },
                        z.am?.takeIf { it.isNotBlank() },
                        // Eigene Rückmeldungen, die erledigt sind, werden als bearbeitet markiert.
                        if (z.ich && z.erledigt) stringResource(R.string.bericht_bearbeitet)
                        else null
                    ).joinToString(" · ")

                    // Own entries sit on the filled surface and others on the card colour, both
                    // with the same border and shape.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                if (z.ich) flaecheGefuellt else karte,
                                knopfForm
                            )
                            .border(1.dp, kartenlinie, knopfForm)
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // The header turns to the erledigt colour only for own entries that are
                        // marked completed, matching the extra label added to kopf.
                        Text(
                            kopf,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (z.ich && z.erledigt) erledigt else tinteLeise
                        )
                        SelectionContainer {
                            Text(z.text, style = MaterialTheme.typography.bodyMedium, color = tinte)
                        }
                    }
                }

                // The button text switches between a first feedback and adding more, depending on
                // whether the thread is empty.
                Zweitknopf(
                    stringResource(
                        if (b.faden.isEmpty()) R.string.bericht_sagen
                        else R.string.bericht_noch_sagen
                    ),
                    onClick = { antworten.value = b },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }

    // The sheet closes by clearing antworten through its onZurueck callback, which removes it from
    // composition.
    antworten.value?.let { b ->
        RueckmeldungBlatt(sitzung, fallId, b, onErfolg) { antworten.value = null }
    }
}

/**
 * Anmerkung oder Änderungswunsch zu einem Bericht, wahlweise auf einen Abschnitt bezogen.
 */
@Composable
private fun RueckmeldungBlatt(
    sitzung: Sitzung,
    fallId: Int,
    bericht: Bericht,
    onErfolg: () -> Unit,
    onZurueck: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on bericht.id, so opening the sheet for a different report starts again from
    // "anmerkung", no section and empty text.
    val art = rememberSaveable(bericht.id) { mutableStateOf("anmerkung") }
    val abschnitt = rememberSaveable(bericht.id) { mutableStateOf("") }
    val text = rememberSaveable(bericht.id) { mutableStateOf("") }
    // Not saveable and not keyed; they live only as long as the sheet stays in composition.
    val gesendet = remember { mutableStateOf(false) }
    val ergebnis = remember { mutableStateOf<Ergebnis?>(null) }

    BlattVonUnten(onZu = onZurueck) {
        Text(
            stringResource(R.string.bericht_sagen),
            style = MaterialTheme.typography.labelMedium,
            color = tinteLeise
        )
        Text(
            bericht.titel,
            style = MaterialTheme.typography.headlineSmall,
            color = tinte,
            modifier = Modifier.semantics { heading() }
        )

        // On success the sheet shows the confirmation, a follow-up sentence and a done button
        // instead of the form.
        val e = ergebnis.value
        if (e != null && e.ok) {
            Bestaetigung(e.satz.ifBlank { stringResource(R.string.bericht_rueckmeldung_ok) })
            Satz(stringResource(R.string.bericht_rueckmeldung_weg), Modifier, tinte)
            Hauptknopf(stringResource(R.string.fertig), onZurueck, Modifier.fillMaxWidth())
            return@BlattVonUnten
        }

        Text(
            stringResource(R.string.bericht_was),
            style = MaterialTheme.typography.labelLarge,
            color = tinteLeise
        )
        // Only the two values "anmerkung" and "aenderung" are ever written to art here.
        Wahlknopf(
            stringResource(R.string.bericht_anmerkung),
            art.value == "anmerkung",
            onClick = { art.value = "anmerkung" },
            modifier = Modifier.fillMaxWidth()
        )
        Wahlknopf(
            stringResource(R.string.bericht_aenderung),
            art.value == "aenderung",
            onClick = { art.value = "aenderung" },
            modifier = Modifier.fillMaxWidth()
        )

        // The section choice is shown only when the report has sections; the empty string stands
        // for the whole report and stays the value when no sections exist.
        if (bericht.abschnitte.isNotEmpty()) {
            Text(
                stringResource(R.string.bericht_worauf),
                style = MaterialTheme.typography.labelLarge,
                color = tinteLeise
            )
            Wahlknopf(
                stringResource(R.string.bericht_insgesamt),
                abschnitt.value == "",
                onClick = { abschnitt.value = "" },
                modifier = Modifier.fillMaxWidth()
            )
            for (a in bericht.abschnitte) {
                Wahlknopf(
                    a.titel,
                    abschnitt.value == a.key,
                    onClick = { abschnitt.value = a.key },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // Text is capped at 4000 characters on every edit.
        Feld(
            wert = text.value,
            onWert = { text.value = it.take(4000) },
            label = stringResource(R.string.bericht_feld),
            zeilen = 4,
            hilfe = stringResource(R.string.bericht_hilfe)
        )

        if (e != null && !e.ok) {
            Meldung(handlungsFehler(e, R.string.bericht_ohne_netz))
        }

        // Sending needs non-blank text, so input of only spaces keeps the button inactive, and the
        // same check guards onClick.
        Hauptknopf(
            stringResource(
                if (gesendet.value) R.string.wird_gesendet else R.string.rueckmeldung_senden
            ),
            onClick = {
                if (text.value.isNotBlank() && !gesendet.value) {
                    gesendet.value = true
                    scope.launch {
                        // As on the contact page, the state holders themselves are handed over;
                        // nothing here resets gesendet or writes ergebnis.
                        rueckmeldungAbsenden(
                            sitzung, fallId, bericht, onErfolg, text, art, abschnitt, gesendet,
                            ergebnis
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            aktiv = text.value.isNotBlank() && !gesendet.value
        )
    }
}

/**
 * Lädt einen Bericht als PDF und zeigt ihn seitenweise als Bilder.
 */
@Composable
fun BerichtLesenSeite(
    sitzung: Sitzung,
    fallId: Int,
    bericht: Int,
    titel: String,
    onZurueck: () -> Unit
) {
    val ladeFehler = remember { mutableStateOf<String?>(null) }
    // Pair of bytes loaded so far and total bytes, written by the progress callback; a total of 0
    // means the size is not known and no detail line is shown.
    val fortschritt = remember { mutableStateOf(0L to 0L) }
    val dokument = remember { mutableStateOf<PdfDokument?>(null) }
    val ladeVersuch = remember { mutableIntStateOf(0) }

    // Texte vorab auflösen, damit der Ladevorgang sie ohne Composer verwenden kann.
    val ohneNetz = stringResource(R.string.bericht_lesen_ohne_netz)
    // Also used as a marker: the error view compares the current message with this text to decide
    // whether to offer a retry.
    val weg = stringResource(R.string.bericht_lesen_nicht_da)
    val kaputt = stringResource(R.string.bericht_lesen_kaputt)

    BackHandler(onBack = onZurueck)

    // Keyed on the report and the retry counter; Compose cancels a running load when either key
    // changes and starts a new one.
    LaunchedEffect(bericht, ladeVersuch.intValue) {
        // Clearing the error first makes the screen fall back to the progress view while the new
        // attempt runs.
        ladeFehler.value = null
        val b = sitzung.berichtLaden(fallId, bericht) { l, g -> fortschritt.value = l to g }

        val datei = b.wert
        if (datei == null) {
            // Only "nicht_da" counts as permanently missing; unknown codes are shown as a damaged
            // file.
            ladeFehler.value = when (b.fehler) {
                "kein_netz", "adresse" -> ohneNetz
                "nicht_da" -> weg
                else -> kaputt
            }
            return@LaunchedEffect
        }

        // Das Öffnen gehört nicht auf den Haupt-Thread.
        val doc = withContext(Dispatchers.IO) { ladePdf(datei) }
        // The result is stored before the null check; when opening fails the downloaded file is
        // deleted and the damaged-file message shown.
        dokument.value = doc
        if (doc == null) {
            datei.delete()
            ladeFehler.value = kaputt
        }
    }

    // Keyed on bericht, so dispose runs both when the screen leaves composition and before a
    // different report is loaded.
    DisposableEffect(bericht) { BerichtLesenAufraeumen(sitzung, dokument) }

    Column(Modifier
        .fillMaxSize()
        .background(grund)) {
        Markenzeile(sitzung.traeger)
        Column(Modifier.padding(horizontal = 16.dp)) {
            ZurueckKnopf(onZurueck)
            Seitentitel(titel.ifBlank { stringResource(R.string.berichte) })
        }

        val doc = dokument.value
        val fehler = ladeFehler.value
        // The error view takes priority, then the progress view while no document is open, and
        // only then the pages.
        when {
            // Erneut laden lässt sich nur, wenn der Bericht nicht endgültig fehlt.
            fehler != null -> Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Meldung(fehler)
                // Compares message text, so only the not-found message hides the retry button.
                if (fehler != weg) {
                    Zweitknopf(
                        stringResource(R.string.erneut),
                        onClick = { ladeVersuch.intValue++ },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            doc == null -> Column(Modifier.padding(16.dp)) {
                // Sizes are shown in whole KiB and at least 1; 512 of 3000 bytes gives 0 raised to
                // 1 and 2, so the detail reads 1 of 2.
                val (bisher, gesamt) = fortschritt.value
                Leerzustand(
                    text = stringResource(R.string.bericht_laedt),
                    detail = if (gesamt > 0) {
                        stringResource(
                            R.string.bericht_fortschritt,
                            (bisher / 1024).coerceAtLeast(1),
                            (gesamt / 1024).coerceAtLeast(1)
                        )
                    } else null
                )
            }

            else -> Seiten(doc)
        }
    }
}

@Composable
fun Seiten(d: PdfDokument) {
    // 1.0 = Seite passt in die Breite.
    val faktor = remember { mutableFloatStateOf(1f) }
    // One scroll state is passed to the horizontal scroll of every page row.
    val wagerecht = rememberScrollState()

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(top = 8.dp)
            .background(flaecheGefuellt)
    ) {
        // Subtracts the 8 dp horizontal padding on each side of the page row.
        val breit = maxWidth - 16.dp
        // For a 360 dp box, breit is 344 dp; at faktor 2 that is 688 dp, which on a density of 3
        // rounds to 2064 pixels for rendering.
        val pixel = with(LocalDensity.current) { ((breit * faktor.floatValue).roundToPx()) }
        // The gesture writes faktor directly, and a change in faktor changes pixel, so pages are
        // redrawn at the new width.

        // LazyColumn: jede Seite ist ein Bild, das erst gezeichnet wird, wenn es sichtbar wird.
        LazyColumn(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .seitenZoomTippen(faktor),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // nr runs from 0 to anzahl minus 1.
            items(d.anzahl) { nr ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(wagerecht)
                        .padding(horizontal = 8.dp)
                ) {
                    // The pixel width drives rendering while the dp width sizes the box, so at
                    // zoom 2 the page is wider than the screen and the row scrolls sideways.
                    SeiteBild(d, nr, pixel, breit * faktor.floatValue)
                }
            }
        }
    }
}

@Composable
private fun SeiteBild(dokument: PdfDokument, nr: Int, pixel: Int, breit: Dp) {
    // Neu gezeichnet wird, wenn sich Dokument, Seite oder Pixelbreite ändern.
    val bild by produceState<Bitmap?>(null, dokument, nr, pixel) {
        // value stays null until zeichnen returns, which makes the placeholder below show in the
        // meantime.
        value = dokument.zeichnen(nr, pixel)
    }
    // Page numbers in the description are 1-based, so nr 0 of a 12-page document is announced as
    // page 1 of 12.
    val beschreibung = stringResource(R.string.bericht_seite, nr + 1, dokument.anzahl)

    Box(
        Modifier
            .width(breit)
            .background(karte)
            .semantics { contentDescription = beschreibung }
    ) {
        val gezeichnet = bild
        if (gezeichnet != null) {
            Image(
                gezeichnet.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        } else {
            // Platzhalter im Seitenformat, damit die Seite nicht springt, wenn das Bild ankommt.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(dokument.verhaeltnis(nr), matchHeightConstraintsFirst = false)
                    .heightIn(min = 200.dp)
            )
        }
    }
}

/**
 * Returned directly from the DisposableEffect block as its result, so its dispose runs when that
 * effect ends.
 */
private class BerichtLesenAufraeumen(
    private val sitzung: Sitzung,
    private val doc: MutableState<PdfDokument?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Beim Verlassen der Seite das Dokument schliessen und die Berichte vergessen
        doc.value?.schliessen()
        // Clearing the holder keeps the rest of the screen from drawing a document that has just
        // been closed.
        doc.value = null
        sitzung.berichteVergessen()
    }
}

/**
 * Keyed on Unit, so the tap detector is not restarted on recomposition; a double tap sets 2 from 1
 * and sets any value above 1 back to 1.
 */
private fun Modifier.seitenZoomTippen(zoom: MutableFloatState): Modifier =
    pointerInput(Unit) {
        // Doppeltippen wechselt zwischen einfacher und doppelter Vergroesserung
        detectTapGestures(onDoubleTap = { _ -> zoom.value = if (zoom.value > 1f) 1f else 2f })
    }
