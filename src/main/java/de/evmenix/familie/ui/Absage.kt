/*
 * Builds a bottom sheet in which the user cancels an appointment, either outright or together with
 * a proposed replacement slot. AbsageBlatt holds the reason and the sending state, and passes the
 * state holders themselves to nurAbsagenAktion or absageMitErsatz, which run in a coroutine from
 * the sheet's scope. ErsatzWahl loads suggestions through sitzung.pruefen. It checks whatever day
 * and start the user settles on after a short pause, and offers sending only after a positive
 * check, which Pruefanzeige renders. Kurzfristig and waehlen offer a call for short-notice
 * appointments, and handlungsFehler turns a failed Ergebnis into a sentence.
 */
package de.evmenix.familie.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Alternative
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Handlungen
import de.evmenix.familie.daten.Pruefergebnis
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Termin
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the form until an Ergebnis with ok arrives, then only a confirmation and a finish button.
 * onZu closes the sheet from every state, while onErfolg is only handed on to the two send
 * functions.
 */
@Composable

fun AbsageBlatt(

    sitzung: Sitzung, fallId: Int,

    telefon: String, t: Termin, onErfolg: () -> Unit, onZu: () -> Unit,

) {

    // Sends are launched in this scope, so a send still running is cancelled when the sheet leaves
    // the composition.
    val scope = rememberCoroutineScope()

    // The holder is kept as an object beside the delegate because the send functions receive it.
    // Keying on t.id starts a fresh reason for a different appointment.
    val grundZustand = rememberSaveable(t.id) { mutableStateOf("") }
    var grund by grundZustand

    // Becomes true only when a send is tried with a reason that Handlungen.grundReicht rejects.
    var grundFehlt by rememberSaveable(t.id) { mutableStateOf(false) }

    val ersatzZeigenZustand = rememberSaveable(t.id) { mutableStateOf(false) }
    var ersatzZeigen by ersatzZeigenZustand

    // Starts from t.ersatzOffen and is only read here. absageMitErsatz receives the holder, so it
    // can write it.
    val ersatzOffenZustand = rememberSaveable(t.id) { mutableStateOf(t.ersatzOffen) }
    val ersatzOffen by ersatzOffenZustand

    // Solange eine Absage unterwegs ist, geht keine zweite raus.

    val gesendetZustand = remember { mutableStateOf(false) }
    var gesendet by gesendetZustand

    // Uses remember, not rememberSaveable, so this result and the gesendet flag start over when
    // the activity is recreated.
    val ergebnisZustand = remember { mutableStateOf<Ergebnis?>(null) }
    val ergebnis by ergebnisZustand



    // Shared by the first-choice button and by ErsatzWahl, so both paths obey the same reason
    // check and duplicate guard.
    val nurAbsagen: () -> Unit = {

        if (!Handlungen.grundReicht(grund)) grundFehlt = true

        else if (!gesendet) {

            // Set before launching, so a second tap already finds it true and the buttons turn
            // inactive.
            gesendet = true

            scope.launch {

                nurAbsagenAktion(sitzung, fallId, t, onErfolg, grundZustand, ergebnisZustand, gesendetZustand)

            }

        }

    }



    BlattVonUnten(onZu) {

        Column(

            modifier = Modifier.semantics(mergeDescendants = true) {

                // The three texts below are merged into one node and read out as t.ansage.
                contentDescription = t.ansage

            },

            verticalArrangement = Arrangement.spacedBy(2.dp),

        ) {

            Text(

                stringResource(R.string.ich_kann_nicht), style = MaterialTheme.typography.labelMedium,

                color = tinteLeise,

            )

            Text(

                t.tagZeile,

                modifier = Modifier.semantics { heading() },

                style = MaterialTheme.typography.headlineSmall,

                color = tinte,

            )

            // Blank parts are dropped before joining. A zeit of "10:00" with an empty art gives
            // "10:00"; with art "Sprechstunde" it gives "10:00 · Sprechstunde".
            val klein = listOf(t.zeit, t.art).filter { it.isNotBlank() }.joinToString(" · ")

            Text(

                klein, style = MaterialTheme.typography.bodyLarge, color = tinte,

            )

        }



        // Short-notice appointments also get the call notice above the form.
        if (t.kurzfristig) Kurzfristig(telefon = telefon)



        // Copied to a local so the smart cast on e works in the checks below.
        val e = ergebnis

        if (e != null && e.ok) {

            // Ohne Satz vom Server steht der allgemeine Bestätigungstext da.

            Bestaetigung(e.satz.ifBlank { stringResource(R.string.absage_gesendet) })

            Hauptknopf(

                stringResource(R.string.fertig),

                onZu,

                Modifier.fillMaxWidth(),

            )

            // Leaving here hides the reason field, the choices, the sending line, the error and
            // the back button once the cancellation has succeeded.
            return@BlattVonUnten

        }



        // onWert cuts input to 2000 characters, so pasting 2500 keeps the first 2000.
        Feld(

            wert = grund,

            onWert = {

                grund = it.take(2000)

                // Der Fehler verschwindet, sobald der Grund reicht, nicht erst beim nächsten Senden.

                if (grundFehlt && Handlungen.grundReicht(it)) grundFehlt = false

            },

            label = stringResource(R.string.absage_grund),

            hilfe = stringResource(R.string.absage_grund_hilfe),

            fehler = if (grundFehlt) stringResource(R.string.absage_grund_fehlt) else null,

            zeilen = 3,

        )



        // Until the replacement path is opened, two choices are offered. After that, ErsatzWahl
        // takes their place.
        if (!ersatzZeigen) {

            Text(

                stringResource(R.string.absage_wie_weiter),

                style = MaterialTheme.typography.titleSmall,

                color = tinte,

                modifier = Modifier.semantics { heading() },

            )

            Zweitknopf(

                stringResource(R.string.nur_absagen),

                nurAbsagen,

                Modifier.fillMaxWidth(),

                aktiv = !gesendet,

            )

            // Blocked while a replacement is already open for this appointment; the sentence below
            // tells the user so.
            Zweitknopf(

                stringResource(R.string.anderen_zeitpunkt),

                { ersatzZeigen = true },

                Modifier.fillMaxWidth(),

                aktiv = !gesendet && !ersatzOffen,

            )

            if (ersatzOffen) Satz(stringResource(R.string.ersatz_offen), Modifier, tinte)

        } else {

            // onSenden repeats the reason check and duplicate guard of nurAbsagen, then also
            // passes the day and start picked in ErsatzWahl.
            ErsatzWahl(

                sitzung = sitzung, fallId = fallId, t = t,

                sendet = gesendet,

                onSenden = { datum, start ->

                    if (!Handlungen.grundReicht(grund)) grundFehlt = true

                    else if (!gesendet) {

                        gesendet = true

                        scope.launch {

                            // Besides the holders that nurAbsagenAktion gets, this call also
                            // receives ersatzOffen and ersatzZeigen, so it has access to those two
                            // states as well.
                            absageMitErsatz(sitzung, fallId, t, datum, start, onErfolg, grundZustand,
                                ergebnisZustand, gesendetZustand, ersatzOffenZustand, ersatzZeigenZustand)

                        }

                    }

                },

                onNurAbsagen = nurAbsagen,

            )

        }



        // Stays visible for as long as gesendet is true.
        if (gesendet) Satz(stringResource(R.string.wird_gesendet), Modifier, tinte, true)



        // ersatzSatz is true here, so the code ersatz_offen becomes the ersatz_offen sentence even
        // when the server sent its own text.
        if (e != null && !e.ok) Meldung(handlungsFehler(e, R.string.absage_ohne_netz, true))



        TextButton(onClick = onZu, modifier = Modifier.heightIn(min = 48.dp), content = absageZurueckLabel)

    }

}



@Composable

private fun Kurzfristig(telefon: String) {

    val k = LocalContext.current

    Hinweisflaeche(null) {

        Text(

            stringResource(R.string.kurzfristig),

            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },

            style = MaterialTheme.typography.bodyLarge, color = tinte,

        )

        // Without a number the notice stays, but no call button appears.
        if (telefon.isNotBlank()) Zweitknopf(

            stringResource(R.string.anrufen_knopf, telefon),

            { waehlen(k, telefon) },

            Modifier.fillMaxWidth(),

            R.drawable.ic_anrufen,

        )

    }

}



/**

 * Öffnet den Wähler mit der Nummer, statt direkt zu telefonieren: anrufen will bestätigt sein.

 *

 * Was das Gerät nicht wählen kann, bleibt ungesagt.

 */

fun waehlen(k: Context, telefon: String) {

    // Nur Ziffern und '+' gehen an den Wähler.

    runCatching {

        // For example, "0 12 / 34-5" becomes "012345".
        val nummer = telefon.filter { it.isDigit() || it == '+' }

        k.startActivity(

            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$nummer")),

        )

    }

}



// -- Ersatz -------------------------------------------------------------------------------------



@Composable

private fun ErsatzWahl(

    sitzung: Sitzung, fallId: Int, t: Termin, sendet: Boolean,

    onSenden: (datum: String, start: String) -> Unit,

    onNurAbsagen: () -> Unit,

) {
    // Remembered once, so the day chips and the fallback date stay tied to the day the sheet was
    // first composed.
    val heute = remember { LocalDate.now() }

    // The old start is rounded with Handlungen.raster. If Handlungen.minuten cannot read
    // t.isoStart, 15 * 60 is used.
    val beginnAlt = Handlungen.minuten(t.isoStart)?.let { Handlungen.raster(it) } ?: 15 * 60

    // A null value means the suggestions are still loading. An empty list means they loaded
    // without suggestions or the load failed.
    var vorschlaege by remember { mutableStateOf<List<Alternative>?>(null) }

    var vorschlagFehler by remember { mutableStateOf<String?>(null) }

    // Incremented by the retry button to relaunch the loading effect.
    var retry by remember { mutableIntStateOf(0) }



    // Vorschläge ab einer Woche nach dem Termin, im bisherigen Beginn.

    LaunchedEffect(t.id, retry) {

        vorschlagFehler = null

        // If Handlungen.eineWocheSpaeter gives null for t.isoDatum, the search starts seven days
        // after today.
        val frueh = Handlungen.eineWocheSpaeter(t.isoDatum) ?: heute.plusDays(7)

        val o = sitzung.pruefen(fallId, t.id, frueh.toString(), Handlungen.hm(beginnAlt))

        val w = o.wert

        if (w == null) {

            // The empty list ends the loading state. The when below then shows a retry for the two
            // network codes and the no-suggestions line for any other code.
            vorschlagFehler = o.fehler; vorschlaege = emptyList()

        } else {

            // When the requested slot itself is possible, it leads the list. Its label comes from
            // the server, or else from the day and time words.
            val erster = if (w.ok) listOf(

                Alternative(

                    frueh.toString(),

                    Handlungen.hm(beginnAlt),

                    w.label.ifBlank {

                        "${Handlungen.tagLang(frueh)}, ${Handlungen.uhrWort(beginnAlt)}"

                    },

                )

            ) else emptyList()

            // The key joins datum and start, and distinctBy keeps the first occurrence, so an
            // alternative equal to the leading slot is dropped.
            vorschlaege = (erster + w.alternativen).distinctBy { it.datum + it.start }

        }

    }



    // Saved across recreation, unlike the check state below, which the effect keyed on datum and
    // start rebuilds.
    var datum by rememberSaveable { mutableStateOf<String?>(null) }

    var start by rememberSaveable { mutableStateOf<String?>(null) }

    var andererTag by rememberSaveable { mutableStateOf(false) }

    // The stepper begins at the old start, clamped into BEGINN_FRUEH..BEGINN_SPAET.
    var beginn by rememberSaveable { mutableIntStateOf(beginnAlt.coerceIn(Handlungen.BEGINN_FRUEH, Handlungen.BEGINN_SPAET)) }

    var pruefung by remember { mutableStateOf<Pruefergebnis?>(null) }

    var prueft by remember { mutableStateOf(false) }

    var pruefFehler by remember { mutableStateOf<String?>(null) }



    // Geprüft wird erst, wenn Tag und Beginn feststehen, und nach kurzer Pause, damit schnelles

    // Umstellen nicht jede Zwischenstufe prüft.

    LaunchedEffect(datum, start) {

        // Read once, so the call below uses the pair this effect was launched for.
        val d = datum; val s = start

        // The old result and a check cut off by the change are cleared at once, so a check for
        // the previous day or start can never keep kannSenden true or "wird geprüft" showing.
        pruefung = null; pruefFehler = null; prueft = false

        if (d == null || s == null) return@LaunchedEffect

        // Any change of datum or start during this wait cancels the coroutine and starts it anew,
        // so quick stepping reaches pruefen only with the last pair.
        delay(450)

        prueft = true

        val o = sitzung.pruefen(fallId, t.id, d, s)

        prueft = false

        pruefung = o.wert; pruefFehler = o.fehler

    }



    // Both values change in one callback, so the keyed effect restarts once for the pair.
    val waehle: (String, String) -> Unit = { d, s ->

        datum = d

        start = s

    }



    Text(

        stringResource(R.string.ersatz_frage), modifier = Modifier.semantics { heading() },

        style = MaterialTheme.typography.titleSmall, color = tinte,

    )

    // The local copy allows the smart cast in the branches below.
    val liste = vorschlaege

    when {

        liste == null -> Satz(stringResource(R.string.ersatz_sucht), Modifier, tinte, true)

        (vorschlagFehler == "kein_netz" || vorschlagFehler == "adresse") -> {

            Meldung(stringResource(R.string.ersatz_ohne_netz))

            Zweitknopf(

                stringResource(R.string.erneut),

                { vorschlaege = null; retry++ },

                Modifier.fillMaxWidth(),

            )

        }

        // Checked after the network branch, because a failed load also leaves an empty list.
        liste.isEmpty() -> Satz(stringResource(R.string.ersatz_keine_vorschlaege), Modifier, tinte)

        else -> {

            Satz(stringResource(R.string.ersatz_vorschlaege), Modifier, tinte)

            // A suggestion is marked only outside the other-day mode, and only when both datum and
            // start match it.
            liste.forEach { a ->

                Wahlknopf(

                    a.label,

                    !andererTag && datum == a.datum && start == a.start,

                    { andererTag = false; waehle(a.datum, a.start) },

                    modifier = Modifier.fillMaxWidth(),

                )

            }

        }

    }



    if (!andererTag) {

        // Clearing datum and start also clears the check through the effect, so nothing can be
        // sent until a new day is chosen.
        Zweitknopf(

            stringResource(R.string.ersatz_anderer_tag),

            { andererTag = true; datum = null; start = null },

            Modifier.fillMaxWidth(),

        )

    } else {

        Text(

            stringResource(R.string.ersatz_tag),

            style = MaterialTheme.typography.labelLarge, color = tinteLeise,

        )

        // An unparsable datum gives null, so no day chip is marked.
        val gewaehlterTag = datum?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

        FlowRow(

            horizontalArrangement = Arrangement.spacedBy(8.dp),

            verticalArrangement = Arrangement.spacedBy(8.dp),

        ) {

            // Day chips start tomorrow. Tapping one picks that day with the stepper's current
            // start.
            Handlungen.tage(heute.plusDays(1), 14).forEach { tag ->

                Wahlknopf(

                    Handlungen.tagKurz(tag),

                    gewaehlterTag == tag,

                    { waehle(tag.toString(), Handlungen.hm(beginn)) },

                    Modifier,

                    Handlungen.tagLang(tag),

                )

            }

        }

        Stufer(

            stringResource(R.string.ersatz_beginn),

            Handlungen.uhrWort(beginn),

            stringResource(R.string.viertelstunde_frueher),

            stringResource(R.string.viertelstunde_spaeter),

            {

                beginn = Handlungen.schritt(beginn, -1, Handlungen.BEGINN_FRUEH, Handlungen.BEGINN_SPAET)

                // The new start replaces start, and so triggers a fresh check, only when a day is
                // already chosen.
                if (datum != null) start = Handlungen.hm(beginn)

            },

            {

                beginn = Handlungen.schritt(beginn, 1, Handlungen.BEGINN_FRUEH, Handlungen.BEGINN_SPAET)

                if (datum != null) start = Handlungen.hm(beginn)

            },

            Modifier,

            Handlungen.kannRunter(beginn, Handlungen.BEGINN_FRUEH),

            Handlungen.kannRauf(beginn, Handlungen.BEGINN_SPAET),

        )

        // Tells the user that the stepper alone selects nothing.
        if (datum == null) Satz(stringResource(R.string.ersatz_erst_tag))

    }



    Column(

        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },

        verticalArrangement = Arrangement.spacedBy(6.dp),

    ) {

        val p = pruefung

        // The order matters. A running check hides old errors, the two network codes get the
        // offline note, other codes go through fehlerSatz, and only then is the result shown.
        when {

            prueft -> Satz(stringResource(R.string.wird_geprueft), Modifier, tinte)

            (pruefFehler == "kein_netz" || pruefFehler == "adresse") ->

                Meldung(stringResource(R.string.ersatz_ohne_netz))

            pruefFehler != null -> Meldung(fehlerSatz(pruefFehler))

            p != null -> Pruefanzeige(p) { a ->

                andererTag = false

                // Picking an alternative leaves the other-day mode and starts a new check for that
                // slot instead of sending.
                waehle(a.datum, a.start)

            }

        }

    }



    // Senden erst, wenn die Prüfung für genau diesen Tag und Beginn zugestimmt hat.

    val kannSenden = pruefung?.ok == true && datum != null && start != null && !prueft

    // The send button exists only while kannSenden holds, and it passes the chosen day and start.
    if (kannSenden) Hauptknopf(

        stringResource(R.string.vorschlag_senden),

        { onSenden(datum!!, start!!) },

        Modifier.fillMaxWidth(),

        !sendet,

    )

    // When a proposal could be sent, the label makes clear that this button cancels without one.
    Zweitknopf(

        stringResource(if (kannSenden) R.string.ohne_vorschlag_absagen else R.string.nur_absagen),

        onNurAbsagen,

        Modifier.fillMaxWidth(),

        aktiv = !sendet,

    )

    Satz(stringResource(R.string.ersatz_nichts_sofort))

}



@Composable

private fun Pruefanzeige(p: Pruefergebnis, onAlternative: (Alternative) -> Unit) {

    // p.label is inserted into the positive sentence; a negative result uses a fixed sentence.
    val label = if (p.ok) stringResource(R.string.pruef_moeglich, p.label)

    else stringResource(R.string.pruef_nicht_moeglich)

    Text(label, style = MaterialTheme.typography.titleSmall, color = tinte)

    // The server's reason appears only when there are no individual points to explain the result.
    if (p.punkte.isEmpty() && p.grund.isNotBlank()) Satz(p.grund, Modifier, tinte)

    val frei = stringResource(R.string.pruef_frei)

    val nichtFrei = stringResource(R.string.pruef_nicht_frei)

    p.punkte.forEach {

        // A failed point shows its hint when it has one. Otherwise, as with every passed point,
        // its label is shown.
        val hinweis = if (!it.ok && it.hinweis.isNotBlank()) it.hinweis else it.label

        val marke = if (it.ok) frei else nichtFrei

        Row(

            modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {

                // Screen readers hear the marker word and the text as one item, without the tick
                // or cross symbols.
                contentDescription = "$marke: $hinweis"

            },

            horizontalArrangement = Arrangement.spacedBy(8.dp),

            verticalAlignment = Alignment.Top,

        ) {

            // The visible marker puts a tick or a cross before the word. The second argument is
            // "success" or "danger", according to the point's result.
            Marke((if (it.ok) "\u2713 " else "\u2717 ") + marke, if (it.ok) "success" else "danger")

            Text(hinweis, style = MaterialTheme.typography.bodyMedium, color = tinte,

                modifier = Modifier.weight(1f))

        }

    }

    // Eigene Knöpfe statt einer anklickbaren Zeile: ein Klick soll nicht überraschend senden.

    if (!p.ok && p.alternativen.isNotEmpty()) {

        // Alternatives are offered only after a negative check.
        Satz(stringResource(R.string.pruef_alternativen), Modifier, tinte)

        p.alternativen.forEach {

            Wahlknopf(it.label, false, { onAlternative(it) },

                modifier = Modifier.fillMaxWidth())

        }

    }

}



/** Was ein gescheiterter Versuch dem Nutzer sagt — statt eines rohen Codes. */

@Composable

fun handlungsFehler(e: Ergebnis, ohneNetz: Int, ersatzSatz: Boolean = false): String = when {

    // This mapping applies only to callers passing ersatzSatz, and it wins even over a server
    // sentence.
    ersatzSatz && e.code == "ersatz_offen" -> stringResource(R.string.ersatz_offen)

    // Ein Satz vom Server hat Vorrang.

    e.satz.isNotBlank() -> e.satz

    e.code == "kein_netz" || e.code == "adresse" -> stringResource(ohneNetz)

    // Checked before the general prefix. "feld:email" gets the email message, while "feld:telefon"
    // with a blank satz falls through to feld_pruefen.
    e.code == "feld:email" -> stringResource(R.string.kontakt_email_falsch)

    e.code.startsWith("feld:") -> stringResource(R.string.feld_pruefen)

    else -> fehlerSatz(e.code)

}
