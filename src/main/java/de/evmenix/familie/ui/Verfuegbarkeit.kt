/*
 * Shows one case's weekly availability plan for each person, lets the user edit it, and saves it
 * with a start date, an optional end date and a reason. VerfuegbarkeitSeite loads the plan through
 * sitzung.verfuegbarkeitLaden and copies each person's days into the draft map stand, then draws
 * one row per weekday from that draft. Tapping a row sets auswahl, which opens TagBlatt; its
 * callbacks write new window lists back into stand. The save button opens SpeichernBlatt with a
 * copy of the draft. That sheet gathers the dates and reason and hands them to
 * speichernVerfuegbarkeit, whose onGespeichert callback closes the sheet, shows the confirmation
 * and calls onErfolg.
 */
package de.evmenix.familie.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Handlungen
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Verfuegbarkeit
import de.evmenix.familie.ui.theme.famBlau
import de.evmenix.familie.ui.theme.fehler
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import de.evmenix.familie.ui.theme.trennlinie
import java.time.LocalDate
import kotlinx.coroutines.launch

// Wer wann da sein kann: die Wochenplanung je Person.
// Gespeichert wird der ganze Plan mit Beginn, optionalem Ende und Grund.
@Composable
fun VerfuegbarkeitSeite(
    sitzung: Sitzung,
    fallId: Int,
    onErfolg: () -> Unit,
    onZurueck: () -> Unit,
) {
    // When null, the plan has not arrived yet. Together with fehler it picks the branch of the
    // when below.
    var daten by remember { mutableStateOf<Verfuegbarkeit?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Key of the LaunchedEffect below, so incrementing it from the retry button runs the load
    // again.
    var retry by remember { mutableIntStateOf(0) }

    // Der Entwurf: Person -> Wochentag -> Liste der Zeitfenster.
    val stand = remember { mutableStateMapOf<Int, Map<String, List<Handlungen.Fenster>>>() }
    // A non-null value opens TagBlatt for that person and weekday, and clearing it closes the
    // sheet.
    var auswahl by remember { mutableStateOf<Pair<Int, String>?>(null) } // person, tag
    // The save sheet is drawn only while this is true and daten is loaded.
    var speichernOffen by remember { mutableStateOf(false) }
    // Once set, this replaces the whole page content with the confirmation and a done button.
    var bestaetigung by remember { mutableStateOf<String?>(null) }

    // fehler is assigned from every load result, so a reload replaces the earlier error value.
    // daten and the draft change only when a value arrives, so each successful load throws away
    // unsaved edits in stand.
    LaunchedEffect(fallId, retry) {
        val laden = sitzung.verfuegbarkeitLaden(fallId)
        fehler = laden.fehler
        laden.wert?.let {
            daten = it
            stand.clear()
            it.personen.forEach { p -> stand[p.personId] = p.tage }
        }
    }
    BackHandler(onBack = onZurueck)

    Seite(sitzung.traeger) {
        ZurueckKnopf(onZurueck)
        Seitentitel(stringResource(R.string.verfuegbarkeit))

        // Copied into a local val so the when branches can smart-cast it, which the delegated
        // state property does not allow.
        val ist = daten
        when {
            // Checked first, so after a successful save the confirmation wins over every other
            // state.
            bestaetigung != null -> {
                Bestaetigung(bestaetigung!!)
                Hauptknopf(
                    stringResource(R.string.fertig),
                    onZurueck,
                    Modifier.fillMaxWidth(),
                )
            }
            // Neither data nor error means the load is still running.
            ist == null && fehler == null ->
                Satz(stringResource(R.string.laedt_kurz), farbe = tinte, fett = true)

            ist == null -> {
                // These two error codes get the dedicated offline text, and every other code goes
                // through fehlerSatz.
                val text = if (fehler == "kein_netz" || fehler == "adresse") {
                    stringResource(R.string.zeit_ohne_netz)
                } else {
                    fehlerSatz(fehler)
                }
                Meldung(text)
                Zweitknopf(stringResource(R.string.erneut), { retry++ }, Modifier.fillMaxWidth())
            }

            // An empty person list shows only the empty state, so there is no save button and the
            // save sheet cannot be opened.
            ist.personen.isEmpty() ->
                Leerzustand(stringResource(R.string.zeit_niemand))

            else -> {
                Satz(stringResource(R.string.zeit_erklaerung))
                ist.personen.forEach { person ->
                    Abschnitt(
                        if (person.istSelbst) {
                            stringResource(R.string.zeit_ich, person.name)
                        } else {
                            person.name
                        },
                    )
                    // aenderungDaten yields a pair or null. When it is null no change line is
                    // shown, and a null end picks the "since" wording.
                    Handlungen.aenderungDaten(person.geaendertVon, person.geaendertBis)?.let { (von, bis) ->
                        Satz(
                            if (bis == null) {
                                stringResource(R.string.zeit_aenderung_seit, von)
                            } else {
                                stringResource(R.string.zeit_aenderung_bis, von, bis)
                            },
                        )
                    }
                    // Eine Zeile je Wochentag.
                    Column {
                        Handlungen.WOCHENTAGE.forEachIndexed { i, tag ->
                            if (i > 0) HorizontalDivider(color = trennlinie)
                            // Reads from the draft rather than daten, so edits made in TagBlatt
                            // show at once. A missing person or day gives an empty list, which is
                            // shown as "none".
                            val fenster = stand[person.personId]?.get(tag).orEmpty()
                            val text = if (fenster.isEmpty()) {
                                stringResource(R.string.zeit_keine)
                            } else {
                                Handlungen.fensterZeile(fenster)
                            }
                            // ansage joins the day, the shown value and the change hint into one
                            // spoken label for the whole row.
                            Zeile(
                                titel = tag,
                                wert = text,
                                ansage = "$tag: $text. ${stringResource(R.string.zeit_aendern)}",
                                onClick = { auswahl = person.personId to tag },
                            )
                        }
                    }
                }
                // Only opens the save sheet; nothing is sent from here.
                Hauptknopf(
                    stringResource(R.string.zeit_speichern),
                    { speichernOffen = true },
                    Modifier.fillMaxWidth(),
                )
                Satz(stringResource(R.string.zeit_gilt_sofort))
            }
        }
    }

    // Drawn outside Seite whenever auswahl is set. If the person is not found, the name is empty,
    // and TagBlatt drops blank parts from its heading.
    auswahl?.let { (person, tag) ->
        val name = daten?.personen?.find { it.personId == person }?.name.orEmpty()
        // Read again on every recomposition, so after a callback updates stand the open sheet
        // shows the new list.
        val fenster = stand[person]?.get(tag).orEmpty()
        // onAendern replaces only the chosen day in that person's map and keeps the other days.
        // onWerktage writes the same list to Dienstag through Freitag, overwriting them: with
        // Montag at one window from 9:00 to 17:00, those four days get exactly that window, and
        // Samstag and Sonntag stay as they were.
        TagBlatt(
            tag = tag,
            person = name,
            fenster = fenster,
            onAendern = { neu ->
                stand[person] = (stand[person] ?: emptyMap()) + (tag to neu)
            },
            onWerktage = { neu ->
                // Montag auf die Arbeitstage Dienstag bis Freitag geben.
                stand[person] = (stand[person] ?: emptyMap()) +
                    listOf("Dienstag", "Mittwoch", "Donnerstag", "Freitag").associateWith { neu }
            },
            onZu = { auswahl = null },
        )
    }

    val ist = daten
    // Both conditions are needed: the sheet needs the loaded Verfuegbarkeit for its default start
    // date and reason list.
    if (speichernOffen && ist != null) {
        SpeichernBlatt(
            sitzung = sitzung,
            fallId = fallId,
            verfuegbarkeit = ist,
            // Eine feste Kopie des Entwurfs.
            proPerson = stand.toMap(),
            onGespeichert = {
                speichernOffen = false
                bestaetigung = it
                onErfolg()
            },
            onZurueck = { speichernOffen = false },
        )
    }
}

// Ein Wochentag: geht er oder nicht, und wenn ja in welchen Fenstern.
@Composable
private fun TagBlatt(
    tag: String,
    person: String,
    fenster: List<Handlungen.Fenster>,
    onAendern: (List<Handlungen.Fenster>) -> Unit,
    onWerktage: (List<Handlungen.Fenster>) -> Unit,
    onZu: () -> Unit,
) {
    // Remembered only while this sheet stays in composition. It shows the copy confirmation after
    // the weekday button is used.
    var werktageOk by remember { mutableStateOf(false) }

    BlattVonUnten(onZu = onZu) {
        // Blank parts are dropped, so an empty person name gives just the day, without a trailing
        // separator.
        Text(
            listOf(tag, person).filter { it.isNotBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.headlineSmall,
            color = tinte,
            modifier = Modifier.semantics { heading() },
        )

        // A day counts as available only when it has at least one window; there is no separate
        // flag.
        val geht = fenster.isNotEmpty()
        val status = stringResource(if (geht) R.string.ja else R.string.nein)
        // The whole row is the toggle, with at least 48dp of height. Its merged semantics announce
        // one switch with its state. Turning it on gives one window from 540 to 1020 minutes, and
        // turning it off removes every window.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable {
                    // An oder aus. An heisst: das Standardfenster 9:00 bis 17:00.
                    onAendern(if (geht) emptyList() else listOf(Handlungen.Fenster(9 * 60, 17 * 60)))
                }
                .semantics(mergeDescendants = true) {
                    role = Role.Switch
                    toggleableState = ToggleableState(geht)
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.zeit_tag_geht),
                    style = MaterialTheme.typography.bodyLarge,
                    color = tinte,
                )
                Text(
                    "$tag: $status",
                    style = MaterialTheme.typography.bodySmall,
                    color = tinteLeise,
                )
            }
            // With onCheckedChange null the switch only displays the state, and the row's
            // clickable handles the tap.
            Switch(
                checked = geht,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(
                    checkedTrackColor = famBlau,
                    uncheckedThumbColor = tinteLeise,
                    uncheckedBorderColor = tinteLeise,
                ),
            )
        }

        // Each window gets its own box, and nr is its position in the list. Edits and removal go
        // by that index.
        fenster.forEachIndexed { nr, f ->
            Kasten {
                // Copies the current list, swaps in the changed window at nr, and passes the whole
                // list up to the draft.
                fun aendern(neu: Handlungen.Fenster) {
                    val liste = fenster.toMutableList()
                    liste[nr] = neu
                    onAendern(liste)
                }
                Text(
                    stringResource(R.string.zeit_fenster_nr, nr + 1),
                    style = MaterialTheme.typography.titleSmall,
                    color = tinte,
                    modifier = Modifier.semantics { heading() },
                )
                // The start time can move down to 0 and up to one SCHRITT before TAG_MINUTEN.
                // vonSchieben gets -1 or +1 as the direction.
                Stufer(
                    stringResource(R.string.zeit_von),
                    Handlungen.uhrWort(f.von),
                    stringResource(R.string.viertelstunde_frueher),
                    stringResource(R.string.viertelstunde_spaeter),
                    onMinus = { aendern(Handlungen.vonSchieben(f, -1)) },
                    onPlus = { aendern(Handlungen.vonSchieben(f, 1)) },
                    minusAktiv = Handlungen.kannRunter(f.von, 0),
                    plusAktiv = Handlungen.kannRauf(f.von, Handlungen.TAG_MINUTEN - Handlungen.SCHRITT),
                )
                // The end time can go no lower than one SCHRITT after this window's start, and no
                // higher than TAG_MINUTEN.
                Stufer(
                    stringResource(R.string.zeit_bis),
                    Handlungen.uhrWort(f.bis),
                    stringResource(R.string.viertelstunde_frueher),
                    stringResource(R.string.viertelstunde_spaeter),
                    onMinus = { aendern(Handlungen.bisSchieben(f, -1)) },
                    onPlus = { aendern(Handlungen.bisSchieben(f, 1)) },
                    minusAktiv = Handlungen.kannRunter(f.bis, f.von + Handlungen.SCHRITT),
                    plusAktiv = Handlungen.kannRauf(f.bis, Handlungen.TAG_MINUTEN),
                )
                // Removing the last window leaves an empty list, which turns the day off.
                Zweitknopf(
                    stringResource(R.string.zeit_fenster_weg),
                    { onAendern(fenster.filterIndexed { i, _ -> i != nr }) },
                    Modifier.fillMaxWidth(),
                )
            }
        }
        // The add button shows only for days that are on, and only while weiteresFenster returns a
        // window.
        if (geht) {
            Handlungen.weiteresFenster(fenster)?.let {
                Zweitknopf(
                    stringResource(R.string.zeit_fenster_mehr),
                    { onAendern(fenster + it) },
                    Modifier.fillMaxWidth(),
                )
            }
        }
        // Shown only on the Montag sheet, because the copy targets the four following working
        // days.
        if (tag == "Montag") {
            Zweitknopf(
                stringResource(R.string.zeit_werktage),
                {
                    // Copies this day's current windows before the confirmation flag is set.
                    onWerktage(fenster)
                    werktageOk = true
                },
                Modifier.fillMaxWidth(),
            )
            if (werktageOk) Bestaetigung(stringResource(R.string.zeit_werktage_ok))
        }
        // Only closes the sheet; every change is already in the draft.
        Hauptknopf(stringResource(R.string.fertig), onZu, Modifier.fillMaxWidth())
    }
}

// Blatt zum Speichern des Plans: ab wann, bis wann und warum.
@Composable
private fun SpeichernBlatt(
    sitzung: Sitzung,
    fallId: Int,
    verfuegbarkeit: Verfuegbarkeit,
    proPerson: Map<Int, Map<String, List<Handlungen.Fenster>>>,
    onGespeichert: (String) -> Unit,
    onZurueck: () -> Unit,
) {
    // Tied to this sheet's composition, so the launched save runs in that scope.
    val scope = rememberCoroutineScope()
    // Remembered once, so the date limits do not shift while the sheet is open.
    val heute = remember { LocalDate.now() }
    // abVorgabe is parsed as an ISO date, and any failure falls back to tomorrow. start is worked
    // out on every recomposition but only seeds the remembered states below.
    val start = runCatching { LocalDate.parse(verfuegbarkeit.abVorgabe) }.getOrNull()
        ?: heute.plusDays(1)
    // This state object is kept alongside its delegate because the object itself is passed to
    // speichernVerfuegbarkeit; the same holds for the end flag, end date, free text, sending flag
    // and result.
    val datumZustand = remember { mutableStateOf(start) }
    var datum by datumZustand
    val bisAktivZustand = remember { mutableStateOf(false) }
    var bisAktiv by bisAktivZustand
    // The end date starts 14 days after the start.
    val bisDatumZustand = remember { mutableStateOf(start.plusDays(14)) }
    var bisDatum by bisDatumZustand
    var grund by remember { mutableStateOf<String?>(null) }
    val sonstigerZustand = remember { mutableStateOf("") }
    var sonstigerText by sonstigerZustand
    var grundFehlt by remember { mutableStateOf(false) }
    val sendet = remember { mutableStateOf(false) }
    val ergebnis = remember { mutableStateOf<Ergebnis?>(null) }
    // Resolved here because stringResource needs composition; the coroutine only receives the
    // plain text.
    val gespeichert = stringResource(R.string.zeit_gespeichert)

    BlattVonUnten(onZurueck) {
        Text(
            stringResource(R.string.zeit_speichern),
            style = MaterialTheme.typography.headlineSmall,
            color = tinte,
            modifier = Modifier.semantics { heading() },
        )

        // The start cannot go before today. Moving it forward also pulls bisDatum up, so the end
        // never lies before the start.
        Stufer(
            bezeichnung = stringResource(R.string.zeit_ab),
            wert = Handlungen.tagLang(datum),
            minusHilfe = stringResource(R.string.tag_frueher),
            plusHilfe = stringResource(R.string.tag_spaeter),
            onMinus = {
                datum = maxOf(heute, datum.minusDays(1))
            },
            onPlus = {
                datum = datum.plusDays(1)
                if (bisDatum < datum) bisDatum = datum
            },
            minusAktiv = datum > heute,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selected exactly when the start is today. Moving the start back never breaks the
            // end-after-start rule.
            Wahlknopf(stringResource(R.string.heute), datum == heute, { datum = heute })
            Wahlknopf(
                stringResource(R.string.morgen),
                datum == heute.plusDays(1),
                {
                    datum = heute.plusDays(1)
                    if (bisDatum < datum) bisDatum = datum
                },
            )
        }

        Text(
            stringResource(R.string.zeit_bis_wann),
            style = MaterialTheme.typography.labelLarge,
            color = tinteLeise,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only clears the flag and keeps bisDatum, so switching back restores the earlier end.
            Wahlknopf(
                stringResource(R.string.zeit_dauerhaft),
                !bisAktiv,
                { bisAktiv = false },
            )
            // Clamps again when the end is switched on, in case the start moved past it meanwhile.
            Wahlknopf(
                stringResource(R.string.zeit_mit_ende),
                bisAktiv,
                {
                    bisAktiv = true
                    if (bisDatum < datum) bisDatum = datum
                },
            )
        }
        if (bisAktiv) {
            // Stepping down stops at the start date, so a plan may end on the day it begins.
            Stufer(
                bezeichnung = stringResource(R.string.zeit_bis_tag),
                wert = Handlungen.tagLang(bisDatum),
                minusHilfe = stringResource(R.string.tag_frueher),
                plusHilfe = stringResource(R.string.tag_spaeter),
                onMinus = { bisDatum = maxOf(datum, bisDatum.minusDays(1)) },
                onPlus = { bisDatum = bisDatum.plusDays(1) },
                minusAktiv = bisDatum > datum,
            )
            Satz(stringResource(R.string.zeit_danach_wieder))
        }

        // Turns the error colour after a send attempt without a reason, and turns back once a
        // reason is picked.
        Text(
            stringResource(R.string.zeit_grund),
            style = MaterialTheme.typography.labelLarge,
            color = if (grundFehlt) {
                fehler
            } else {
                tinteLeise
            },
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each entry is destructured into its sent value and its shown name. Selection
            // compares the value.
            verfuegbarkeit.gruende.forEach { (wert, name) ->
                Wahlknopf(name, grund == wert, {
                    grund = wert
                    grundFehlt = false
                })
            }
        }
        if (grundFehlt) Meldung(stringResource(R.string.zeit_grund_fehlt))
        // The text field appears only for "sonstiges". Text already typed stays in state after
        // another reason is picked.
        if (grund == "sonstiges") {
            // Freitext, auf 255 Zeichen gekuerzt.
            Feld(
                wert = sonstigerText,
                onWert = { sonstigerText = it.take(255) },
                label = stringResource(R.string.zeit_grund_text),
                hilfe = stringResource(R.string.zeit_grund_text_hilfe),
            )
        }

        // Shown only for a failed result, with the offline wording passed for network errors.
        ergebnis.value?.let {
            if (!it.ok) Meldung(handlungsFehler(it, R.string.zeit_ohne_netz_senden))
        }
        // Without a reason this only flags the missing reason. sendet is set before launching, so
        // a second tap returns early, and the button is also disabled and relabelled while
        // sending.
        Hauptknopf(
            stringResource(
                if (sendet.value) R.string.wird_gesendet else R.string.zeit_jetzt_speichern,
            ),
            {
                // Ohne Grund wird nicht gesendet.
                val g = grund ?: run {
                    grundFehlt = true
                    return@Hauptknopf
                }
                if (sendet.value) return@Hauptknopf
                sendet.value = true
                scope.launch {
                    // The end date goes out only when an end was chosen; null means the plan has
                    // no end. The free text is sent only for "sonstiges". Only a successful answer
                    // closes the sheet, through the caller.
                    speichernVerfuegbarkeit(sitzung, fallId, proPerson, g, onGespeichert, datumZustand,
                        bisAktivZustand, bisDatumZustand, sonstigerZustand, sendet, ergebnis, gespeichert)
                }
            },
            Modifier.fillMaxWidth(),
            aktiv = !sendet.value,
        )
        // Closes the sheet without sending, with the same 48dp minimum height as the other
        // controls.
        TextButton(
            onClick = onZurueck, modifier = Modifier.heightIn(min = 48.dp),
            content = VerfuegbarkeitBeschriftungen.zurueck,
        )
    }
}
