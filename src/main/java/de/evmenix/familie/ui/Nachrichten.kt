/*
 * Shows a case's chat thread with its loading, error, empty and day-separated message states, and
 * a compose area for replies, reactions, term insertion and sending. NachrichtenSeite owns all
 * state and hands the MutableState objects themselves to the two suspend helpers, so they can
 * update the screen from coroutines. Raising the versuch counter is the one reload trigger: it is
 * a key of the first LaunchedEffect, which then fetches the thread again. A separate 15-second
 * poll replaces the list only when it differs, and a third effect scrolls to the end when the size
 * or last message changes.
 */
package de.evmenix.familie.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.ChatTermin
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Erreichbar
import de.evmenix.familie.daten.Handlungen
import de.evmenix.familie.daten.Nachricht
import de.evmenix.familie.daten.Nachtruhe
import de.evmenix.familie.daten.OffeneAnfrage
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Terminzeilen
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.famBlauHell
import de.evmenix.familie.ui.theme.grund
import de.evmenix.familie.ui.theme.karte
import de.evmenix.familie.ui.theme.kartenlinie
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/** Reaktion zu einer Nachricht senden. Bei Erfolg wird die Liste neu geladen,
 *  sonst wird der Fehler gemerkt. */
internal suspend fun reaktionSetzen(
    sitzung: Sitzung,
    fallId: Int,
    nachricht: Nachricht,
    zeichen: String,
    versuch: MutableIntState,
    ergebnisState: MutableState<Ergebnis?>,
) {
    // A successful reaction only raises versuch, so the thread reloads through the page's load
    // effect and any earlier result shown in the compose area stays as it was; a failure is stored
    // and shown as an error.
    val ergebnis = sitzung.nachrichtReaktion(fallId, nachricht.id, zeichen)
    if (ergebnis.ok) versuch.intValue++ else ergebnisState.value = ergebnis
}

/**
 * The caller must set sendet to true before launching this, because here it is reset to false
 * whatever the outcome; on success the draft, reply target and inserted terms are all cleared and
 * the thread is reloaded.
 */
internal suspend fun entwurfSenden(
    eingefuegt: SnapshotStateMap<Int, String>,
    termine: List<ChatTermin>,
    sitzung: Sitzung,
    fallId: Int,
    text: MutableState<String>,
    antwort: MutableState<Nachricht?>,
    ergebnisState: MutableState<Ergebnis?>,
    sendet: MutableState<Boolean>,
    versuch: MutableIntState,
) {
    // Pairs from terms inserted in this draft come first, followed by the terms passed to the
    // page, and both are matched against the current draft text.
    val ids = Terminzeilen.ids(
        text.value,
        eingefuegt.entries.map { it.key to it.value } + termine.map { it.id to it.zeile },
    )
    // With no message chosen as reply target, 0 is sent as the reply id.
    val ergebnis = sitzung.nachrichtSenden(fallId, text.value, antwort.value?.id ?: 0, ids)
    ergebnisState.value = ergebnis
    sendet.value = false
    if (ergebnis.ok) {
        // Entwurf leeren und Liste neu laden
        text.value = ""
        antwort.value = null
        eingefuegt.clear()
        versuch.intValue++
    }
}

/**
 * Der Chat eines Falls mit der Fachkraft: Faden, Antwortleiste und Eingabe.
 */
@Composable
fun NachrichtenSeite(
    sitzung: Sitzung,
    fallId: Int,
    telefon: String,
    nachtruhe: Nachtruhe,
    offene: List<OffeneAnfrage>,
    onZurueck: () -> Unit,
    zeiten: Erreichbar? = null,
    termine: List<ChatTermin> = emptyList(),
) {
    // Coroutines launched here are tied to this composition and are cancelled when the page leaves
    // it.
    val scope = rememberCoroutineScope()
    // null means nothing loaded yet; an empty list means the case has no messages, and the two are
    // shown differently.
    var liste by remember { mutableStateOf<List<Nachricht>?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Wird erhoeht, um den Faden neu zu laden.
    val versuch = remember { mutableIntStateOf(0) }
    // anzahl delegates to the same counter, so the retry button's anzahl++ and the helpers'
    // versuch.intValue++ both restart the load effect.
    var anzahl by versuch

    // Only the draft is saveable, so it survives configuration changes while the reply target,
    // result and sending flag start over.
    val eingabeZustand = rememberSaveable { mutableStateOf("") }
    var eingabe by eingabeZustand
    // Each state is kept as an object beside its delegated variable because entwurfSenden and
    // reaktionSetzen need the MutableState itself.
    val sendetZustand = remember { mutableStateOf(false) }
    var sendet by sendetZustand
    val ergebnisZustand = remember { mutableStateOf<Ergebnis?>(null) }
    var ergebnis by ergebnisZustand
    val gewaehltZustand = remember { mutableStateOf<Nachricht?>(null) }
    var gewaehlt by gewaehltZustand
    // Eingefuegte Termine: Id -> Zeile.
    val termineZeilen = remember { mutableStateMapOf<Int, String>() }

    val rolle = rememberLazyListState()

    // Beim Betreten, nach "Erneut" und wenn die Sitzung wieder da ist.
    LaunchedEffect(fallId, anzahl, sitzung.wiederDa) {
        // A failed load leaves the previous list in place; fehler takes whatever the result
        // carries on every run, so an old error is replaced by the next load.
        val r = sitzung.nachrichtenLaden(fallId)
        fehler = r.fehler
        r.wert?.let { liste = it }
    }

    // Solange man am Faden steht: alle 15 Sekunden nachladen.
    LaunchedEffect(fallId) {
        // Runs until the effect is cancelled, that is when fallId changes or the page leaves the
        // composition; a failed poll is ignored and leaves fehler untouched.
        while (true) {
            delay(15_000)
            sitzung.nachrichtenLaden(fallId).wert?.let { neu ->
                // Nur anfassen, wenn sich etwas geaendert hat: sonst springt die Liste.
                if (neu != liste) liste = neu
            }
        }
    }

    // Beim Oeffnen und nach jeder neuen Nachricht ans Ende, sobald die Liste die Eintraege kennt.
    LaunchedEffect(liste?.size, liste?.lastOrNull()) {
        // Nothing to scroll to while the list is still null.
        val n = liste?.size ?: return@LaunchedEffect
        // Waits until the lazy list's layout reports an item count that passes zeilenUeberAnzahl
        // for n, then scrolls to the last item. The effect is keyed on size and last message only,
        // so a poll that changes earlier messages does not move the view.
        snapshotFlow { rolle.layoutInfo.totalItemsCount }.first { zeilenUeberAnzahl(it, n) }.let { ziel -> rolle.scrollToItem(ziel - 1) }
    }

    // System back behaves like the header's back button.
    BackHandler(onBack = onZurueck)

    Column(Modifier.fillMaxSize().background(grund)) {
        Markenzeile(sitzung.traeger)
        Kopfleiste(stringResource(R.string.chat), onZurueck)

        // The same stand is shared by the leiste above the list and the suggestions in the list's
        // first item.
        val stand = rememberElternStand(sitzung, fallId)
        ElternLeisteFachkraftChat(sitzung, fallId, stand, zeiten)

        // weight(1f) gives the thread all height left between the header rows and the compose
        // area.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = rolle,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The urgent-call sentence appears only when night quiet is switched on and a
                    // phone number is present.
                    if (nachtruhe.an && telefon.isNotBlank())
                        Satz(stringResource(R.string.dringend_anrufen, telefon), farbe = tinte)
                    Satz(stringResource(R.string.mitlesen))
                    ElternVorschlaegeImChat(sitzung, fallId, stand)
                }
            }

            // Copied to a local value because the delegated liste cannot be smart-cast inside the
            // when branches.
            val alle = liste
            when {
                // Noch nichts geladen und kein Fehler: wir warten.
                alle == null && fehler == null -> item {
                    Satz(
                        text = stringResource(R.string.laedt_nachrichten),
                        farbe = tinte,
                        kursiv = true
                    )
                }

                // Reached only when nothing is loaded and fehler is set.
                alle == null -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Ohne Netz oder ohne erreichbare Adresse ein eigener Satz, sonst der Fehler selbst.
                        Meldung(if (fehler == "kein_netz" || fehler == "adresse") stringResource(R.string.nachrichten_ohne_netz) else fehlerSatz(fehler))
                        // Raising the counter reruns the load effect; the list stays null, and
                        // this branch stays visible, until a load succeeds.
                        Zweitknopf(stringResource(R.string.erneut), { anzahl++ }, Modifier.fillMaxWidth())
                    }
                }

                alle.isEmpty() -> item {
                    Leerzustand(
                        text = stringResource(R.string.leer_nachrichten)
                    )
                }

                else -> {
                    // davor holds the day of the last separator. For messages on days A, A, B a
                    // separator goes before the first and the third; a message whose timestamp
                    // does not parse gets none and leaves davor unchanged.
                    var davor: LocalDate? = null
                    alle.forEach { n ->
                        val wann = zeitpunkt(n.am)
                        val tag = wann?.toLocalDate()
                        // Vor der ersten Nachricht eines neuen Tages ein Trenner.
                        if (tag != null && tag != davor) {
                            item(key = "tag-$tag") { TagTrenner(tag) }
                            davor = tag
                        }
                        // Keyed by message id so items keep their identity when reloads or polls
                        // replace the list.
                        item(key = "n-${n.id}") {
                            // The term button inside a bubble calls onZurueck and so leaves the
                            // chat.
                            Blase(n, onZurueck, onReagieren = { zeichen ->
                                scope.launch {
                                    reaktionSetzen(sitzung, fallId, n, zeichen, versuch, ergebnisZustand)
                                }
                            }, onAntworten = { gewaehlt = n })
                        }
                    }
                }
            }

            // Open requests are listed after the messages, whichever loading state is shown.
            if (offene.isNotEmpty()) item { OffeneVermerk(offene) }
        }

        Column(
            Modifier.fillMaxWidth().background(karte)
                .imePadding().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A result stays visible until the draft is edited; edits drop a success but keep a
            // failure in view.
            ergebnis?.let { e ->
                if (e.ok) Bestaetigung(e.satz.ifBlank { stringResource(R.string.nachricht_gesendet) })
                if (!e.ok) Meldung(handlungsFehler(e, R.string.nachricht_ohne_netz))
            }
            gewaehlt?.let { n ->
                // Von der Fachkraft der Name vom Server, sonst der allgemeine.
                val name = if (n.vonFachkraft) n.autor.ifBlank { stringResource(R.string.ihre_fachkraft) }
                    else stringResource(R.string.blase_sie)
                AntwortLeiste(name, n.text) { gewaehlt = null }
            }
            // Berlin time as minutes since midnight, e.g. 22:30 gives 22 * 60 + 30 = 1350, which
            // istJetzt checks against the quiet window.
            if (nachtruhe.istJetzt(LocalTime.now(ZoneId.of("Europe/Berlin")).let { it.hour * 60 + it.minute })) {
                Satz(stringResource(R.string.nachtruhe_jetzt, Handlungen.kurz(nachtruhe.bis)), farbe = tinte, fett = true)
            }
            // Input is cut to 4000 characters; a longer paste keeps only its first 4000.
            Feld(eingabe, { eingabe = it.take(4000); ergebnis = ergebnis?.takeIf { e -> !e.ok } },
                stringResource(R.string.nachricht_feld), hilfe = stringResource(R.string.nachricht_hilfe),
                zeilen = 2, aktiv = !sendet, mehrzeilig = true)
            // Each inserted term is recorded as id to line so entwurfSenden can find its id in the
            // draft; onText replaces the whole draft text.
            TerminEinfuegen(termine, eingabe, enabled = !sendet,
                onText = { eingabe = it; ergebnis = ergebnis?.takeIf { e -> !e.ok } }) { t -> termineZeilen[t.id] = t.zeile }
            // The guard repeats the enabled check, and sendet is set before launching, so a second
            // tap while a send is pending starts nothing.
            Hauptknopf(stringResource(if (sendet) R.string.wird_gesendet else R.string.senden), {
                if (eingabe.isNotBlank() && !sendet) {
                    sendet = true
                    scope.launch {
                        entwurfSenden(termineZeilen, termine, sitzung, fallId, eingabeZustand,
                            gewaehltZustand, ergebnisZustand, sendetZustand, versuch)
                    }
                }
            }, Modifier.fillMaxWidth(), aktiv = eingabe.isNotBlank() && !sendet)
        }
    }
}

// --- Der Faden ------------------------------------------------------------

val DEUTSCH: Locale = Locale.GERMANY

/**
 * Parses an ISO timestamp with offset and converts it to local time in Berlin, so 10:00 at offset
 * +00:00 becomes 11:00 or 12:00 depending on daylight saving; any parse failure yields null.
 */
fun zeitpunkt(iso: String): LocalDateTime? = try {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of("Europe/Berlin")).toLocalDateTime()
} catch (e: Throwable) {
    null
}

@Composable
fun TagTrenner(tag: LocalDate) {
    // Today and yesterday come from the system clock; other days are written in German as weekday,
    // day and month name.
    val heute = LocalDate.now()
    val titel = when (tag) {
        heute -> stringResource(R.string.heute)
        heute.minusDays(1) -> stringResource(R.string.gestern)
        else -> tag.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", DEUTSCH))
    }
    Box(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            titel,
            color = tinteLeise,
            style = MaterialTheme.typography.labelMedium,
            // Als Ueberschrift gelesen.
            modifier = Modifier.semantics { heading() },
        )
    }
}

@Composable
private fun Blase(
    nachricht: Nachricht,
    onTermine: () -> Unit,
    onReagieren: ((String) -> Unit)? = null,
    onAntworten: (() -> Unit)? = null,
) {
    // Eigene Nachrichten mit spitzer Ecke oben rechts, die der Fachkraft oben links.
    val vonEltern = !nachricht.vonFachkraft
    // Parent bubbles have the sharp corner at top end, staff bubbles at top start; the bottom
    // corners are always rounded.
    val form = RoundedCornerShape(
        topStart = if (vonEltern) 12.dp else 4.dp, topEnd = if (vonEltern) 4.dp else 12.dp,
        bottomEnd = 12.dp, bottomStart = 12.dp,
    )
    // Empty when the timestamp does not parse, so the bubble then shows no time.
    val zeit = zeitpunkt(nachricht.am)?.format(DateTimeFormatter.ofPattern("HH:mm", DEUTSCH))?.let { stringResource(R.string.uhr, it) } ?: ""
    // Von der Fachkraft der Name vom Server, sonst der allgemeine.
    val wer = if (!nachricht.vonFachkraft) stringResource(R.string.blase_sie)
        else nachricht.autor.ifBlank { stringResource(R.string.ihre_fachkraft) }

    // BlasenRahmen supplies the outer modifier aussen, which the bubble column builds on.
    BlasenRahmen(ich = vonEltern, reaktionen = nachricht.reaktionen, onReagieren = onReagieren,
        onAntworten = onAntworten) { aussen ->
    Column(
        aussen.widthIn(max = 520.dp)
            // Eigene Blasen blau, die der Fachkraft auf der Karte mit Rand.
            .background(if (vonEltern) famBlauHell else karte, form)
            .then(if (vonEltern) Modifier else Modifier.border(1.dp, kartenlinie, form))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(wer, color = if (vonEltern) famBlauGedrueckt else tinteLeise,
            style = MaterialTheme.typography.labelMedium)
        nachricht.antwortAuf?.let { ZitatKasten(it) }

        // Der Text ist markierbar und wird mit Absender und Uhrzeit vorgelesen.
        SelectionContainer {
            // The spoken description joins sender, text and time in one phrase, which is why the
            // visible time below is removed from semantics.
            Text(nachricht.text, color = tinte, style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.semantics { contentDescription = "$wer: ${nachricht.text}, $zeit" })
        }

        // Der Knopf zum Termin steht an der Blase, nicht als Beitrag im Faden.
        if (nachricht.terminId > 0) {
            // Shown only for messages whose terminId is positive.
            TextButton(onClick = onTermine, modifier = Modifier.padding(0.dp)) {
                Text(
                    text = stringResource(R.string.zu_meinen_terminen),
                    color = famBlauGedrueckt
                )
            }
        }

        Text(
            zeit, color = tinteLeise,
            style = MaterialTheme.typography.bodySmall,
            // Versteckt, nicht verschwiegen: die Blase liest die Uhrzeit mit.
            modifier = Modifier.align(Alignment.End).clearAndSetSemantics {},
        )

    }
    }
}

/**
 * Vermerk ueber die noch offenen Anfragen, je Anfrage eine Zeile mit Eingangsdatum.
 */
@Composable
private fun OffeneVermerk(offene: List<OffeneAnfrage>) {
    // mergeDescendants makes the title and all request lines read as one block.
    Column(
        Modifier.fillMaxWidth().background(karte, RoundedCornerShape(8.dp))
            .border(1.dp, kartenlinie, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            // Als ein Block vorgelesen.
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.offen_titel), color = tinte, style = MaterialTheme.typography.bodyMedium)
        offene.forEach { anfrage ->
            val am = try {
                // A date that fails to parse leaves am null and the line then shows no date.
                OffsetDateTime.parse(anfrage.am)
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy", DEUTSCH))
            } catch (e: Throwable) { null }
            // Type and subject are joined by ": " with blank parts dropped, so type "X" with an
            // empty subject gives just "X".
            val frage = listOf(anfrage.typ, anfrage.betreff).filter { it.isNotBlank() }.joinToString(": ")
            val wann = if (am != null) " " + stringResource(R.string.offen_eingegangen, am) else ""
            // Each request is one bullet line: the request text followed by its received date when
            // known.
            Text("· " + frage + wann, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
        }
    }
}
