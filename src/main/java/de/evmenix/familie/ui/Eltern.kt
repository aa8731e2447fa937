/*
 * Builds the parents' area of one case, plus the pieces of it shown in the chat with the
 * specialist. ElternSeite loads an Eltern value through sitzung.elternLaden whenever fallId, the
 * versuch counter or sitzung.wiederDa changes; consent, proposal, pause and moderation actions run
 * in coroutines and end in nachher, which keeps the result for display and bumps versuch on
 * success, so success leads to a reload. Depending on state the page is replaced by a file or
 * history view, covered by the stop sheet, or shows a time-ordered list of entries and events
 * above a bar for writing, attaching and sending. Dialogs and sheets open from nullable or boolean
 * state set by buttons and cleared on close. The chat pieces share an ElternStand instead, whose
 * versuch and ergebnis play the same roles.
 */
package de.evmenix.familie.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import de.evmenix.familie.R
import de.evmenix.familie.daten.Anhaenge
import de.evmenix.familie.daten.Anhang
import de.evmenix.familie.daten.AnhangLesen
import de.evmenix.familie.daten.ChatTermin
import de.evmenix.familie.daten.Eltern
import de.evmenix.familie.daten.ElternEintrag
import de.evmenix.familie.daten.ElternEreignis
import de.evmenix.familie.daten.Elternregeln
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Erreichbar
import de.evmenix.familie.daten.Handlungen
import de.evmenix.familie.daten.Moderation
import de.evmenix.familie.daten.Nachtruhe
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Terminzeilen
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.famBlauHell
import de.evmenix.familie.ui.theme.flaecheGefuellt
import de.evmenix.familie.ui.theme.grund
import de.evmenix.familie.ui.theme.karte
import de.evmenix.familie.ui.theme.kartenlinie
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Die festen Inhalte dieser Datei (Knopftexte, Dialogtitel) stehen in ElternTexte.
private val L = ElternTexte

/**
 * Der Elternbereich eines Falls: Absprache, Einträge und Ereignisse, Eingabe mit Anhang,
 * Stopp und Pause, Erreichbarkeit und Moderation. Geöffnet über die Route "eltern".
 */
@Composable
fun ElternSeite(
    sitzung: Sitzung,
    fallId: Int,
    telefon: String,
    onChat: () -> Unit,
    onZurueck: () -> Unit,
    nachtruhe: Nachtruhe,
    erreichbar: Erreichbar?,
    termine: List<ChatTermin>,
) {
    val kontext = LocalContext.current
    val scope = rememberCoroutineScope()
    var geladen by remember { mutableStateOf<Eltern?>(null) }
    var ladeFehler by remember { mutableStateOf<String?>(null) }
    // Bumping this counter re-runs the loading effect; that is how successful changes and the
    // retry button trigger a reload.
    val versuch = remember { mutableIntStateOf(0) }
    // ergebnis holds the last send or action result for the bottom bar, gemeldet separately the
    // result of reporting an entry, so a report never overwrites a send error.
    val ergebnis = remember { mutableStateOf<Ergebnis?>(null) }
    val gemeldet = remember { mutableStateOf<Ergebnis?>(null) }
    // Only the draft text is saveable and survives recreation of the activity; the other states
    // here start over.
    val text = rememberSaveable { mutableStateOf("") }
    val sendet = remember { mutableStateOf(false) }
    val antwort = remember { mutableStateOf<ElternEintrag?>(null) }
    // Maps appointment ids to the line inserted for them into the draft, so sending can recognise
    // those lines; it is cleared after a successful text send.
    val eingefuegt = remember { mutableStateMapOf<Int, String>() }
    // A non-empty value opens the blocked-word dialog and holds its message.
    val sperrwort = remember { mutableStateOf("") }
    // Nach "nur lesen" im Stopp-Blatt bleibt die Seite lesbar.
    val lesen = remember { mutableStateOf(false) }
    // The attachment waiting to be sent; only elternSeiteAnnehmen sets it, and only for a
    // successfully read file.
    val anhang = remember { mutableStateOf<Anhang?>(null) }
    val anhangFehler = remember { mutableStateOf<String?>(null) }
    var anhangWahl by remember { mutableStateOf(false) }
    var melden by remember { mutableStateOf<ElternEintrag?>(null) }
    var zuruecknehmen by remember { mutableStateOf(false) }
    var pauseFrage by remember { mutableStateOf(false) }
    val modBlatt = remember { mutableStateOf(false) }
    // Non-null replaces the whole page with the file or history view.
    var offen by remember { mutableStateOf<Offen?>(null) }
    // Loaded entry images by entry id, kept as long as this page stays composed and handed to
    // ElternBlase.
    val bilder = remember { mutableStateMapOf<Int, ImageBitmap>() }

    // Beim Betreten, nach jeder Änderung und wenn die Sitzung wieder da ist.
    LaunchedEffect(fallId, versuch.intValue, sitzung.wiederDa) {
        // ladeFehler is overwritten on every run and becomes null after success, but geladen only
        // changes when a value arrives, so a failed reload keeps the earlier data on screen and
        // the error is shown only while nothing has been loaded yet.
        val r = sitzung.elternLaden(fallId)
        ladeFehler = r.fehler
        r.wert?.let { geladen = it }
    }

    // Foto: erst die Kamera-Erlaubnis, dann die Aufnahme in eine Cache-Datei (FileProvider).
    var kameraDatei by remember { mutableStateOf<File?>(null) }
    // Resolved during composition because the activity-result callback is not composable and
    // cannot call stringResource.
    val fotoName = stringResource(R.string.eltern_foto)
    // The callback takes the file remembered when the camera was started and clears it first; with
    // no remembered file the result is ignored. On success the file becomes the attachment in a
    // coroutine; on cancel the unused file is deleted.
    val foto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val datei = kameraDatei ?: return@rememberLauncherForActivityResult
        kameraDatei = null
        if (ok) scope.launch { elternSeiteKameraAnnehmen(datei, fotoName, kontext, anhang, anhangFehler, ergebnis) }
        else datei.delete()
    }
    // The target file must be stored before launching, since the result callback only gets a
    // success flag and finds the file through kameraDatei.
    val kamera = {
        val (datei, uri) = Anhaenge.kameraZiel(kontext)
        kameraDatei = datei
        foto.launch(uri)
    }
    // Asked only when the camera permission is missing; a refusal shows eltern_kamera_verwehrt in
    // the attachment error line instead of opening the camera.
    val erlaubnis = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ja ->
        if (ja) kamera() else anhangFehler.value = kontext.getString(R.string.eltern_kamera_verwehrt)
    }
    // A cancelled picker returns null, which leaves everything unchanged.
    val dateiWahl = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { elternSeiteDateiAnnehmen(kontext, uri, anhang, anhangFehler, ergebnis) }
    }

    // Copies into local vals so the following null checks can smart-cast.
    val eltern = geladen
    val halt = eltern?.halt
    val o = offen
    // An open file or history replaces the whole page and skips the rest, including this page's
    // BackHandler; its onZu clears offen to come back.
    if (o != null) {
        ElternDateiSeite(sitzung, fallId, o) { offen = null }
        return
    }
    BackHandler(onBack = onZurueck)
    // The specialist-chat callback is passed on only once data is loaded and ohneFachstelle is
    // false; while loading or without a specialist it is null.
    val mitFachstelle = onChat.takeIf { eltern?.ohneFachstelle == false }
    // Der Stopp deckt die Seite ab, bis "nur lesen" gewählt ist; eine Pause nicht.
    if (halt?.stoppArt != null && halt.stoppArt != "pause" && !lesen.value) {
        // The lambda that sets lesen lets the user read behind the stop; the other bumps versuch
        // to reload.
        StoppBlatt(halt, mitFachstelle, { lesen.value = true }, { versuch.intValue++ })
        return
    }

    Column(Modifier.fillMaxSize().background(grund)) {
        Markenzeile(sitzung.traeger)
        Kopfleiste(stringResource(R.string.eltern_titel), onZurueck)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Three states: still loading (no data and no error), failed without any data, and
            // loaded. On failure, ladeFehler "kein_netz" or "adresse" shows eltern_ohne_netz, and
            // any other word goes through fehlerSatz.
            when {
                eltern == null && ladeFehler == null -> item(content = L.ladeHinweis)
                eltern == null -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Meldung(if (ladeFehler == "kein_netz" || ladeFehler == "adresse") stringResource(R.string.eltern_ohne_netz) else fehlerSatz(ladeFehler))
                        // Retrying only bumps versuch, which re-runs the loading effect.
                        Zweitknopf(stringResource(R.string.erneut), { versuch.intValue++ }, Modifier.fillMaxWidth())
                    }
                }
                else -> {
                    item {
                        // The last four lambdas open the withdraw dialog, the pause question, the
                        // moderation sheet and the history view.
                        ElternKopf(eltern, sitzung, fallId, erreichbar, mitFachstelle, scope, ergebnis, versuch,
                            { zuruecknehmen = true }, { pauseFrage = true }, { modBlatt.value = true }, { offen = Offen.Verlauf })
                    }
                    if (eltern.moderation?.einladungNicht == true) item(content = L.einladungNichtHinweis)
                    // Einträge und Ereignisse zusammen, nach der Zeit.
                    val alle = (eltern.eintraege.map { it.am to it } + eltern.ereignisse.map { it.am to it })
                        .sortedWith(ElternSeiteZeitpunktVergleich<Any>())
                    // The empty state appears only when there are neither entries nor events.
                    if (alle.isEmpty()) item(content = L.leerzustand)
                    val antworten = vorschlagAntwortenCallback(scope, sitzung, fallId, ergebnis, versuch)
                    // Each row is checked for its type; keys get an "e-" or "v-" prefix, so an
                    // entry and an event with the same id do not collide as LazyColumn keys.
                    alle.forEach { (_, x) ->
                        if (x is ElternEintrag) item(key = "e-${x.id}") {
                            // Das Bild eines Eintrags wird einmal geladen und gemerkt.
                            if (x.datei?.istBild == true) LaunchedEffect(x.id) {
                                // Keyed by the entry id, so the load runs once while the item
                                // stays composed; ElternBlaseBildLader skips ids already in
                                // bilder.
                                ElternBlaseBildLader(bilder, x) { elternVorschau(it, sitzung, fallId) }.laden()
                            }
                            // Replying is offered only when sendenMoeglich allows sending, and
                            // reporting only when eltern.melden is set and the entry is not one's
                            // own; opening does nothing for entries without a file.
                            ElternBlase(x, telefon, bilder[x.id],
                                { z -> scope.launch { elternReaktion(sitzung, fallId, x, z, versuch, ergebnis) } },
                                { antwort.value = x }.takeIf { Elternregeln.sendenMoeglich(eltern) },
                                { melden = x }.takeIf { eltern.melden && !x.vonMir },
                            ) { x.datei?.let { offen = Offen.Datei(x.id, it) } }
                        }
                        // All events share the one answer callback built above.
                        if (x is ElternEreignis) item(key = "v-${x.id}") { EreignisKasten(x, antworten) }
                    }
                }
            }
        }

        // imePadding keeps the input bar above the keyboard, and navigationBarsPadding keeps it
        // above the system bar.
        Column(
            Modifier.fillMaxWidth().background(karte)
                .imePadding().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Success shows the server's sentence, or eltern_gesendet if it is blank; failure goes
            // through handlungsFehler with eltern_senden_ohne_netz passed along.
            ergebnis.value?.let { r ->
                if (r.ok) Bestaetigung(r.satz.ifBlank { stringResource(R.string.eltern_gesendet) })
                else Meldung(handlungsFehler(r, R.string.eltern_senden_ohne_netz))
            }
            gemeldet.value?.let { r ->
                if (r.ok) Bestaetigung(stringResource(R.string.melden_danke)) else Meldung(handlungsFehler(r, R.string.eltern_ohne_netz))
            }
            anhangFehler.value?.let { Meldung(it) }
            // Senden nur bei wirkender Absprache, ohne Stopp und ohne eigene Pause.
            if (eltern != null && Elternregeln.sendenMoeglich(eltern) && halt?.stoppArt == null && halt?.pauseEigenBis == null) {
                antwort.value?.let { a -> AntwortLeiste(werName(a), a.text) { antwort.value = null } }
                // The time of day in Europe/Berlin becomes minutes since midnight, e.g. 22:30
                // gives 22*60+30 = 1350; if nachtruhe.istJetzt reports that as night rest, the
                // night variant of the approval hint is shown.
                if (Elternregeln.zurFreigabe(eltern)) Satz(stringResource(
                    if (nachtruhe.istJetzt(LocalTime.now(ZoneId.of("Europe/Berlin")).let { it.hour * 60 + it.minute })) R.string.eltern_nachts_freigabe
                    else R.string.eltern_zur_freigabe))
                anhang.value?.let { a ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(painterResource(R.drawable.ic_datei), null, Modifier.size(18.dp), tint = tinteLeise)
                        // The size comes from the byte count through Elternregeln.groesse.
                        Satz("${a.name} (${Elternregeln.groesse(a.bytes.size.toLong())})", Modifier.weight(1f).padding(start = 8.dp), farbe = tinte)
                        TextButton(onClick = { anhang.value = null }, content = L.anhangEntfernenText)
                    }
                }
                // Input is cut to 4000 characters. Typing also drops a success message but keeps
                // an error, since ergebnis stays only when it is not ok.
                Feld(text.value, { text.value = it.take(4000); ergebnis.value = ergebnis.value?.takeIf { r -> !r.ok } },
                    stringResource(R.string.eltern_feld), hilfe = stringResource(R.string.eltern_wie_schreiben),
                    zeilen = 2, mehrzeilig = true, aktiv = !sendet.value)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Inserting an appointment both replaces the draft and records the inserted
                    // line under the appointment's id.
                    TerminEinfuegen(termine, text.value, !sendet.value, { text.value = it }) { t -> eingefuegt[t.id] = t.zeile }
                    Zweitknopf(stringResource(R.string.eltern_anhang), { anhangWahl = true }, icon = R.drawable.ic_kamera, aktiv = !sendet.value)
                }
                // Sending needs non-blank text or an attachment; either alone is enough.
                val los = text.value.isNotBlank() || anhang.value != null
                // The click checks los and sendet again besides aktiv, so no second send starts
                // while one is running. trotzdem = false makes the first attempt subject to the
                // blocked-word check.
                Hauptknopf(stringResource(if (sendet.value) R.string.wird_gesendet else R.string.senden), {
                    if (los && !sendet.value) elternSeiteSenden(scope, text, sperrwort, sendet, sitzung, fallId,
                        eingefuegt, antwort, termine, ergebnis, lesen, versuch, trotzdem = false, anhang = anhang)
                }, Modifier.fillMaxWidth(), aktiv = los && !sendet.value)
            }
        }
    }

    // Each choice closes the sheet first, so it is gone when the camera or picker opens.
    if (anhangWahl) BlattVonUnten(onZu = { anhangWahl = false }) {
        Satz(stringResource(R.string.eltern_anhang_text), farbe = tinte)
        Zweitknopf(stringResource(R.string.eltern_foto_machen), {
            anhangWahl = false
            // With the permission already granted the camera starts at once; otherwise the request
            // result decides.
            if (ContextCompat.checkSelfPermission(kontext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) kamera()
            else erlaubnis.launch(Manifest.permission.CAMERA)
        }, Modifier.fillMaxWidth(), icon = R.drawable.ic_kamera)
        Zweitknopf(stringResource(R.string.eltern_datei_waehlen), {
            anhangWahl = false
            // The picker offers images of any type and PDFs.
            dateiWahl.launch(arrayOf("image/*", "application/pdf"))
        }, Modifier.fillMaxWidth(), icon = R.drawable.ic_datei)
        TextButton(onClick = { anhangWahl = false }, content = L.abbrechen)
    }
    // Shown while sperrwort is non-empty, and every way out clears it. The dismiss button resends
    // through ElternSeiteTrotzdemAktion with trotzdem true and no attachment. Example: text plus
    // attachment, the attachment goes through and is cleared, the text is blocked; the retry then
    // sends only the text.
    if (sperrwort.value.isNotEmpty()) AlertDialog(
        onDismissRequest = { sperrwort.value = "" },
        confirmButton = { TextButton(onClick = { sperrwort.value = "" }, content = L.sperrwortAendern) },
        dismissButton = {
            TextButton(onClick = ElternSeiteTrotzdemAktion(scope, text, sperrwort, sendet, sitzung, fallId, eingefuegt,
                antwort, termine, ergebnis, lesen, versuch), content = L.sperrwortTrotzdem)
        },
        title = L.sperrwortTitel,
        text = { Text(sperrwort.value) },
    )
    // Confirming closes the dialog first and reports in a coroutine; the outcome lands in
    // gemeldet.
    melden?.let { ein ->
        AlertDialog(
            onDismissRequest = { melden = null },
            confirmButton = { TextButton(onClick = { melden = null; scope.launch { elternMelden(sitzung, fallId, ein, gemeldet) } }, content = L.meldenJa) },
            dismissButton = { TextButton(onClick = { melden = null }, content = L.abbrechen) },
            title = L.meldenFrage,
            text = L.meldenText,
        )
    }
    // Confirming calls the consent callback with false, which withdraws consent.
    if (zuruecknehmen) AlertDialog(
        onDismissRequest = { zuruecknehmen = false },
        confirmButton = {
            TextButton(onClick = { zuruecknehmen = false; zustimmenCallback(scope, sitzung, fallId, ergebnis, versuch)(false) }, content = L.zuruecknehmenJa)
        },
        dismissButton = { TextButton(onClick = { zuruecknehmen = false }, content = L.abbrechen) },
        title = L.zuruecknehmenFrage,
        text = L.zuruecknehmenText,
    )
    // Needs halt for the pause end; the strings are resolved here because the slots and the click
    // handler use plain values.
    if (pauseFrage && halt != null) {
        val frage = stringResource(R.string.pause_frage)
        val satz = stringResource(R.string.pause_frage_text, wannText(halt.pauseBis))
        val ja = stringResource(R.string.pause_ja)
        AlertDialog(
            onDismissRequest = { pauseFrage = false },
            confirmButton = {
                TextButton(onClick = { pauseFrage = false; elternPauseSetzen(scope, sitzung, fallId, true, ergebnis, versuch) }) {
                    Text(ja, color = famBlauGedrueckt)
                }
            },
            dismissButton = { TextButton(onClick = { pauseFrage = false }, content = L.abbrechen) },
            title = { Text(frage) },
            text = { Text(satz) },
        )
    }
    // Shown only while modBlatt is true and moderation data exists; modBlatt is handed over so the
    // sheet can close itself after success.
    if (modBlatt.value) eltern?.moderation?.let { ModerationBlatt(it, sitzung, fallId, scope, ergebnis, versuch, modBlatt) }
}

/** Der Kopf der Seite: Pause, Stand der Absprache, heutige Nachrichten, Zeiten und Knöpfe. */
@Composable
private fun ElternKopf(
    eltern: Eltern, sitzung: Sitzung, fallId: Int, erreichbar: Erreichbar?, mitFachstelle: (() -> Unit)?,
    scope: CoroutineScope, ergebnis: MutableState<Ergebnis?>, versuch: MutableIntState,
    onZuruecknehmen: () -> Unit, onPause: () -> Unit, onModeration: () -> Unit, onVerlauf: () -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    val halt = eltern.halt
    // A stop of kind "pause" is shown here as a box, because ElternSeite does not cover the page
    // for that kind.
    if (halt?.stoppArt == "pause") PauseKasten(halt, mitFachstelle)
    // While one's own pause runs, its box offers ending it, which calls elternPauseSetzen with
    // false.
    halt?.pauseEigenBis?.let { EigenePause(it) { elternPauseSetzen(scope, sitzung, fallId, false, ergebnis, versuch) } }
    if (halt != null && halt.andererSatz.isNotBlank()) Satz(halt.andererSatz, farbe = tinte)
    if (eltern.regelnNeu) Hinweisflaeche(stringResource(R.string.eltern_regeln_neu))
    val zustimmen = zustimmenCallback(scope, sitzung, fallId, ergebnis, versuch)
    // Zustimmung offers both answers through the consent callback; states not listed show nothing.
    when (Elternregeln.zustand(eltern)) {
        Elternregeln.Zustand.Aus -> Satz(stringResource(R.string.eltern_nicht_offen), farbe = tinte)
        Elternregeln.Zustand.Zustimmung -> {
            Satz(stringResource(R.string.eltern_zustimmung_text, eltern.anderer), farbe = tinte)
            Hauptknopf(stringResource(R.string.eltern_zustimmen), { zustimmen(true) }, Modifier.fillMaxWidth())
            Zweitknopf(stringResource(R.string.eltern_nein), { zustimmen(false) }, Modifier.fillMaxWidth())
        }
        Elternregeln.Zustand.WartetAnderer -> Satz(stringResource(R.string.eltern_wartet_text, eltern.anderer), farbe = tinte)
        Elternregeln.Zustand.NurLesen -> Satz(stringResource(R.string.eltern_nur_lesen_text), farbe = tinte)
        // Ruht shows the moderation reason only when one is given.
        Elternregeln.Zustand.Ruht -> eltern.moderation?.takeIf { it.grund.isNotBlank() }?.let { ModRuht(it) }
        else -> {}
    }
    // ohneFachstelle is checked before the level, so it wins over any Stufe; a level not listed
    // falls to eltern_satz_nur_ueber.
    Elternregeln.stufenSatz(eltern)?.let { s ->
        Satz(stringResource(when {
            eltern.ohneFachstelle -> R.string.eltern_satz_ohne_fachstelle
            s == Elternregeln.Stufe.Ohne -> R.string.eltern_satz_ohne
            s == Elternregeln.Stufe.Mitlesen -> R.string.eltern_satz_mitlesen
            s == Elternregeln.Stufe.Freigabe -> R.string.eltern_satz_freigabe
            else -> R.string.eltern_satz_nur_ueber
        }), farbe = tinte)
    }
    if (Elternregeln.gelesenSatz(eltern)) Satz(stringResource(R.string.eltern_gelesen))
    eltern.moderation?.moderatorName?.takeIf { it.isNotBlank() }?.let { Satz(stringResource(R.string.mod_satz_mit, it)) }
    // Zero gets its own string instead of a plural form; otherwise the count is both plural
    // selector and format argument.
    Elternregeln.heuteHinweis(eltern)?.let { n ->
        Satz(if (n == 0) stringResource(R.string.eltern_heute_null) else pluralStringResource(R.plurals.eltern_heute, n, n))
    }
    // Shown only for a positive count.
    Elternregeln.nichtWeitergegeben(eltern).takeIf { it > 0 }?.let { n ->
        Satz(pluralStringResource(R.plurals.eltern_nicht_weitergegeben, n, n), farbe = tinte)
    }
    if (Elternregeln.zuruecknehmenMoeglich(eltern)) TextButton(onClick = onZuruecknehmen, content = L.zuruecknehmenKnopf)
    // The pause button appears only without own pause and without any stop; if a pause is not
    // possible, the server's reason or a default sentence is shown.
    if (halt != null && halt.pauseEigenBis == null && halt.stoppArt == null) {
        if (halt.pauseMoeglich) Zweitknopf(stringResource(R.string.pause_knopf), onPause, Modifier.fillMaxWidth(), icon = R.drawable.ic_pause)
        else Satz(halt.pauseNein.ifBlank { stringResource(R.string.pause_geht_nicht) })
    }
    // Erreichbarkeit draws nothing when erreichbar is null.
    Erreichbarkeit(erreichbar) { v, b, fertig -> erreichbarSetzenMelden(fertig, sitzung, fallId, v, b) }
    Zweitknopf(stringResource(R.string.eltern_verlauf), onVerlauf, Modifier.fillMaxWidth(), icon = R.drawable.ic_datei)
    // The button text depends on whether a moderator is named.
    eltern.moderation?.let { m ->
        Zweitknopf(stringResource(if (m.moderatorName.isNotBlank()) R.string.mod_knopf_mit else R.string.mod_knopf_ohne),
            onModeration, Modifier.fillMaxWidth(), icon = R.drawable.ic_person)
    }
}

/** Wer einen Eintrag geschrieben hat. */
@Composable
private fun werName(ein: ElternEintrag): String = when {
    // Order matters: own entries always use blase_sie, then a specialist with a name fallback,
    // then the other parent with a name fallback.
    ein.vonMir -> stringResource(R.string.blase_sie)
    ein.vonFachkraft -> ein.vonName.ifBlank { stringResource(R.string.eltern_ihre_fachkraft) }
    else -> ein.vonName.ifBlank { stringResource(R.string.eltern_anderer) }
}

/** Die Blase eines Eintrags mit Datei, Kommentar der Fachkraft und dem Stand eigener Sätze. */
@Composable
private fun ElternBlase(
    ein: ElternEintrag, telefon: String, bild: ImageBitmap?,
    onReagieren: (String) -> Unit, onAntworten: (() -> Unit)?, onMelden: (() -> Unit)?, onOeffnen: () -> Unit,
) {
    val form = RoundedCornerShape(12.dp)
    val wer = werName(ein)
    // BlasenRahmen receives ownership, reactions and callbacks and hands the bubble a modifier,
    // which the column starts with. Own bubbles are light blue without border, others
    // card-coloured with a thin border, all at most 520dp wide.
    BlasenRahmen(ein.vonMir, ein.reaktionen, onReagieren, onAntworten, onMelden) { aussen ->
        Column(
            aussen.widthIn(max = 520.dp)
                .background(if (ein.vonMir) famBlauHell else karte, form)
                .then(if (ein.vonMir) Modifier else Modifier.border(1.dp, kartenlinie, form))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(wer, color = if (ein.vonMir) famBlauGedrueckt else tinteLeise, style = MaterialTheme.typography.labelMedium)
            ein.antwortAuf?.let { ZitatKasten(it) }
            // A loaded bitmap is shown full width and opens the file on tap; until then, or for
            // non-images, a file row with an open button stands in its place.
            ein.datei?.let { d ->
                if (bild != null) Image(bild, d.name, Modifier.fillMaxWidth().clickable(onClick = onOeffnen))
                else Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(R.drawable.ic_datei), null, Modifier.size(18.dp), tint = tinteLeise)
                    // weight with fill = false lets a long name shrink so the button stays
                    // visible, without stretching a short name.
                    Text(d.name, Modifier.weight(1f, fill = false).padding(start = 6.dp), color = tinte)
                    TextButton(onClick = onOeffnen, content = L.ansehen)
                }
            }
            // SelectionContainer lets the message text be selected and copied.
            if (ein.text.isNotBlank()) SelectionContainer {
                Text(ein.text, color = tinte, style = MaterialTheme.typography.bodyLarge)
            }
            if (ein.kommentar.isNotBlank()) Text(stringResource(R.string.eltern_kommentar, ein.kommentar),
                color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            // Four cases by which of grund and telefon are non-blank; e.g. a blank grund with a
            // phone number gives eltern_ohne_grund_tel. Only the NichtWeitergegeben line uses it.
            val grund = when {
                ein.grund.isNotBlank() && telefon.isNotBlank() -> stringResource(R.string.eltern_grund_tel, ein.grund, telefon)
                ein.grund.isNotBlank() -> stringResource(R.string.eltern_grund, ein.grund)
                telefon.isNotBlank() -> stringResource(R.string.eltern_ohne_grund_tel, telefon)
                else -> stringResource(R.string.eltern_ohne_grund)
            }
            // A when over Stand used as a value must cover every Stand, so adding one forces a
            // choice here.
            val stand = when (Elternregeln.stand(ein)) {
                Elternregeln.Stand.LiegtBeiFachkraft -> stringResource(R.string.eltern_stand_wartet)
                Elternregeln.Stand.NichtWeitergegeben -> stringResource(R.string.eltern_stand_nicht) + " " + grund
                Elternregeln.Stand.NichtVerschickt -> stringResource(R.string.eltern_stand_nicht_verschickt)
                // Keiner shows a line only for own entries that were forwarded.
                Elternregeln.Stand.Keiner -> if (ein.vonMir && ein.weitergegeben) stringResource(R.string.eltern_weitergegeben) else null
            }
            stand?.let { Text(it, color = tinteLeise, style = MaterialTheme.typography.bodySmall) }
            // The delivery day is compared with today in Europe/Berlin: today and tomorrow get
            // their own strings, any other day a short weekday with day and month.
            zeitpunkt(ein.kommtAn)?.let { z ->
                val uhr = z.format(DateTimeFormatter.ofPattern("HH:mm", DEUTSCH))
                val heute = LocalDate.now(ZoneId.of("Europe/Berlin"))
                Text(when (z.toLocalDate()) {
                    heute -> stringResource(R.string.eltern_kommt_an_heute, uhr)
                    heute.plusDays(1) -> stringResource(R.string.eltern_kommt_an_morgen, uhr)
                    else -> stringResource(R.string.eltern_kommt_an_tag, z.format(DateTimeFormatter.ofPattern("EE, dd.MM.", DEUTSCH)), uhr)
                }, color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            }
            // The entry's own time, right-aligned at the bottom of the bubble.
            zeitpunkt(ein.am)?.let {
                Text(stringResource(R.string.uhr, it.format(DateTimeFormatter.ofPattern("HH:mm", DEUTSCH))),
                    Modifier.align(Alignment.End), color = tinteLeise, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Ein Ereignis der Absprache; offene Vorschläge mit Zusage/Absage oder Zurückziehen. */
@Composable
private fun EreignisKasten(ev: ElternEreignis, onAntwort: (Int, Boolean) -> Unit) = Kasten {
    // Proposals name their author: von "du" is one's own, otherwise the other side by name; other
    // kinds get the general event title.
    if (ev.art == "vorschlag") Text(
        if (ev.von == "du") stringResource(R.string.eltern_ereignis_eigener) else stringResource(R.string.eltern_ereignis_bitte, ev.vonName),
        Modifier.semantics { heading() }, color = tinteLeise, style = MaterialTheme.typography.labelMedium,
    ) else Text(stringResource(R.string.eltern_ereignis_titel), color = tinteLeise, style = MaterialTheme.typography.labelMedium)
    // Falls back to wort when satz is blank.
    Satz(ev.satz.ifBlank { ev.wort }, farbe = tinte)
    // Order decides: one's own open proposal lists whom it waits for, an open one already agreed
    // to says so, other open ones ask, then rejected and replaced; any other status reads as in
    // force. Non-proposals get no line.
    val zeile = when {
        ev.art != "vorschlag" -> null
        ev.status == "offen" && ev.von == "du" -> stringResource(R.string.eltern_ereignis_eigener_offen, ev.wartetAuf.joinToString(", "))
        ev.status == "offen" && ev.ichZugestimmt -> stringResource(R.string.eltern_ereignis_zugesagt)
        ev.status == "offen" -> stringResource(R.string.eltern_ereignis_frage)
        ev.status == "abgelehnt" -> stringResource(R.string.eltern_ereignis_abgelehnt)
        ev.status == "ersetzt" -> stringResource(R.string.eltern_ereignis_ersetzt)
        else -> stringResource(R.string.eltern_ereignis_gilt)
    }
    zeile?.let { Satz(it) }
    // Both answers go through onAntwort with the event id.
    if (Elternregeln.antwortMoeglich(ev)) {
        Hauptknopf(stringResource(R.string.eltern_zusage), { onAntwort(ev.id, true) }, Modifier.fillMaxWidth())
        Zweitknopf(stringResource(R.string.eltern_absage), { onAntwort(ev.id, false) }, Modifier.fillMaxWidth())
    }
    // Withdrawing one's own proposal is the same call as declining, with false.
    if (Elternregeln.zurueckziehenMoeglich(ev)) TextButton(onClick = { onAntwort(ev.id, false) }, content = L.zurueckziehen)
}

/** Warum die Absprache ruht, mit der Moderation als Grund. */
@Composable
private fun ModRuht(m: Moderation) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Unknown reasons read as waiting; "frist" names the deadline only when one is given.
    Satz(when (m.grund) {
        "abgesagt" -> stringResource(R.string.mod_ruht_abgesagt)
        "abgewaehlt" -> stringResource(R.string.mod_ruht_abgewaehlt)
        "beendet" -> stringResource(R.string.mod_ruht_beendet)
        "fachstelle" -> stringResource(R.string.mod_ruht_fachstelle)
        "frist" -> if (m.frist.isBlank()) stringResource(R.string.mod_ruht_frist) else stringResource(R.string.mod_ruht_frist_bis, wannText(m.frist))
        else -> stringResource(R.string.mod_ruht_wartet)
    }, farbe = tinte)
    // The closing text is a ColumnScope slot invoked with this column as receiver; "fachstelle"
    // gets its own.
    if (m.grund == "fachstelle") L.ruhtFachstelleSatz(this) else L.ruhtWeiterSatz(this)
}

/** Das Blatt der Moderation: Stand, offener Vorschlag, eigener Vorschlag, Abwahl und Einladung. */
@Composable
private fun ModerationBlatt(
    m: Moderation, sitzung: Sitzung, fallId: Int, scope: CoroutineScope,
    ergebnis: MutableState<Ergebnis?>, versuch: MutableIntState, modBlatt: MutableState<Boolean>,
) = BlattVonUnten(onZu = { modBlatt.value = false }) {
    val kontext = LocalContext.current
    // Name and e-mail live only while the sheet is composed, so closing it drops the input.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Die gerade zu bestätigende Aktion.
    var frage by remember { mutableStateOf<String?>(null) }
    // Every moderation action sends its action word with the current name and e-mail; nachher
    // records the result and reloads on success, and then the sheet closes.
    val aktion: (String, Boolean) -> Unit = { a, ja ->
        scope.launch {
            val r = sitzung.elternModeration(fallId, a, name, email, ja)
            nachher(r, ergebnis, versuch)
            if (r.ok) modBlatt.value = false
        }
    }
    Text(stringResource(R.string.mod_blatt_titel), Modifier.semantics { heading() }, color = tinte, style = MaterialTheme.typography.titleMedium)
    // Failures are repeated inside the sheet, because the modal sheet lies over the bottom bar
    // that shows them otherwise.
    ergebnis.value?.takeIf { !it.ok }?.let { Meldung(handlungsFehler(it, R.string.eltern_ohne_netz)) }
    Satz(stringResource(R.string.mod_blatt_satz))
    Satz(stringResource(R.string.mod_info_text))
    if (m.moderatorName.isNotBlank()) Kasten {
        Satz(stringResource(R.string.mod_moderator, m.moderatorName), farbe = tinte, fett = true)
        if (m.seit.isNotBlank()) Satz(stringResource(R.string.mod_seit, wannText(m.seit)))
        if (m.angaben.isNotEmpty()) Satz(stringResource(R.string.mod_angaben))
        // Only the listed keys are shown: ausbildung as non-blank text, fz, hp and sv only when
        // their value is true; other keys and values are skipped.
        m.angaben.forEach { (k, v) ->
            when {
                k == "ausbildung" && v is String && v.isNotBlank() -> Satz(stringResource(R.string.mod_ausbildung, v))
                v == true && k == "fz" -> Satz(stringResource(R.string.mod_angabe_fz))
                v == true && k == "hp" -> Satz(stringResource(R.string.mod_angabe_hp))
                v == true && k == "sv" -> Satz(stringResource(R.string.mod_angabe_sv))
            }
        }
        // Deselecting goes through the confirmation dialog instead of straight to aktion.
        if (m.kannAbwaehlen) Zweitknopf(stringResource(R.string.mod_abwaehlen_knopf), {
            frage = "abwaehlen"
        }, Modifier.fillMaxWidth())
    }
    m.vorschlag?.let { v ->
        Kasten {
            // One's own proposal is withdrawn directly; another's proposal is answered directly
            // with yes or no, with no confirmation dialog.
            if (v.vonMir) {
                Satz(stringResource(R.string.mod_vorschlag_eigen), farbe = tinte, fett = true)
                Satz(stringResource(R.string.mod_vorschlag_eigen_satz, v.moderatorName))
                TextButton(onClick = { aktion("zurueckziehen", false) }, content = L.modZurueckziehen)
            } else {
                Satz(stringResource(R.string.mod_vorschlag_titel), farbe = tinte, fett = true)
                Satz(stringResource(R.string.mod_vorschlag_satz))
                Satz(stringResource(R.string.mod_vorschlag_moderator, v.moderatorName), farbe = tinte)
                if (v.moderatorEmail.isNotBlank()) Satz(stringResource(R.string.mod_vorschlag_email, v.moderatorEmail))
                Satz(stringResource(R.string.mod_vorschlag_kosten))
                Satz(stringResource(R.string.mod_vorschlag_liest))
                Hauptknopf(stringResource(R.string.mod_ja), { aktion("antworten", true) }, Modifier.fillMaxWidth())
                Zweitknopf(stringResource(R.string.mod_nein), { aktion("antworten", false) }, Modifier.fillMaxWidth())
                Satz(stringResource(R.string.mod_nein_satz))
            }
        }
    }
    // Naming a moderator is offered only while no proposal is pending; when kannDirekt is true its
    // texts take precedence.
    if (m.vorschlag == null && (m.kannAngeben || m.kannDirekt)) {
        Kasten {
            Satz(stringResource(if (m.kannDirekt) R.string.mod_direkt_titel else R.string.mod_wahl_eigen), farbe = tinte, fett = true)
            Satz(stringResource(if (m.kannDirekt) R.string.mod_direkt_satz else R.string.mod_wahl_eigen_satz))
            // The name is cut to 120 and the e-mail to 200 characters.
            Feld(name, { name = it.take(120) }, stringResource(R.string.mod_blatt_name), hilfe = stringResource(R.string.mod_blatt_unter))
            Feld(email, { email = it.take(200) }, stringResource(R.string.kontakt_email))
            // Both proposing buttons need a non-blank name and only set frage; the action runs
            // after confirmation.
            if (m.kannAngeben) Hauptknopf(stringResource(R.string.mod_vorschlagen), {
                frage = "vorschlagen"
            }, Modifier.fillMaxWidth(), aktiv = name.isNotBlank())
            if (m.kannDirekt) {
                Satz(stringResource(R.string.mod_direkt_eigen_satz))
                Zweitknopf(stringResource(R.string.mod_direkt_eigen), {
                    frage = "direkt"
                }, Modifier.fillMaxWidth(), aktiv = name.isNotBlank())
            }
        }
        Kasten(Modifier, L.wahlEvmenixKasten)
    }
    // Die Einladung an den anderen Elternteil: Link teilen, neu erzeugen oder zurücknehmen.
    val titel = stringResource(R.string.mod_einladung_titel)
    // Shares the link as text; the title is resolved in composition because the lambda runs on
    // click.
    val teilen: (String) -> Unit = { link -> teileLinkAlsText(kontext, titel, kontext.getString(R.string.mod_link_text, link)) }
    Kasten {
        Satz(titel, farbe = tinte, fett = true)
        // With an invitation pending, its link can be sent again or the invitation withdrawn.
        m.einladung?.let { einl ->
            Satz(stringResource(R.string.mod_einladung_satz, wannText(einl.bis)))
            Hauptknopf(stringResource(R.string.mod_link_schicken), { teilen(einl.link) }, Modifier.fillMaxWidth())
            TextButton(onClick = { aktion("einladung_zurueck", false) }, content = L.einladungZurueck)
        }
        Zweitknopf(stringResource(if (m.einladung == null) R.string.mod_link_schicken else R.string.mod_einladung_nochmal), {
            scope.launch {
                // A new link is shared only if the call succeeded and returned one; the label says
                // "again" when an invitation already exists.
                ElternSeiteEinladung(sitzung, fallId, { r, link -> if (r.ok && link != null) teilen(link) }, ergebnis, versuch, modBlatt).ausfuehren()
            }
        }, Modifier.fillMaxWidth())
    }
    // The frage word doubles as the action word passed to aktion on confirm; any word other than
    // "abwaehlen" and "direkt" uses the request texts, and "vorschlagen" gets its own cancel
    // label.
    frage?.let { a ->
        val (t, s, k) = when (a) {
            "abwaehlen" -> Triple(R.string.mod_abwaehlen_frage, R.string.mod_abwaehlen_text, R.string.mod_abwaehlen)
            "direkt" -> Triple(R.string.mod_direkt_frage, R.string.mod_direkt_frage_text, R.string.mod_direkt_vorschlagen)
            else -> Triple(R.string.mod_anfrage_frage, R.string.mod_anfrage_frage_text, R.string.mod_vorschlagen)
        }
        val fTitel = stringResource(t)
        val fSatz = stringResource(s)
        val ja = stringResource(k)
        val nein = stringResource(if (a == "vorschlagen") R.string.mod_anfrage_zurueck else R.string.eltern_abbrechen)
        AlertDialog(
            onDismissRequest = { frage = null },
            confirmButton = { TextButton(onClick = { frage = null; aktion(a, true) }) { Text(ja, color = famBlauGedrueckt) } },
            dismissButton = { TextButton(onClick = { frage = null }) { Text(nein, color = tinte) } },
            title = { Text(fTitel) },
            text = { Text(fSatz) },
        )
    }
}

/** Die eigenen Zeiten, zu denen man erreichbar ist, mit dem Dialog zum Ändern. */
@Composable
private fun Erreichbarkeit(zeiten: Erreichbar?, speichern: suspend (Int, Int, (Ergebnis) -> Unit) -> Unit) {
    // Without data neither the row nor the dialog appears.
    if (zeiten == null) return
    val scope = rememberCoroutineScope()
    var offen by remember { mutableStateOf(false) }
    // Gesetzt, solange die Zeiten bearbeitet werden; fertig hält das Ergebnis des Speicherns.
    var fenster by remember { mutableStateOf<Handlungen.Fenster?>(null) }
    var fertig by remember { mutableStateOf<Ergebnis?>(null) }
    // Times are minute values formatted by Handlungen.hm into a from–to range; without a shared
    // window zeiten_keine is shown.
    val ich = stringResource(R.string.zeiten_ich, Handlungen.hm(zeiten.ich.von) + "–" + Handlungen.hm(zeiten.ich.bis))
    val gemeinsam = zeiten.gemeinsam?.let { stringResource(R.string.zeiten_gemeinsam, Handlungen.hm(it.von) + "–" + Handlungen.hm(it.bis)) }
        ?: stringResource(R.string.zeiten_keine)
    Zeile(stringResource(R.string.erreichbar_titel), { offen = true }, symbol = R.drawable.ic_uhr, beschreibung = ich)
    // The dialog is composed only while offen is true.
    if (!offen) return
    // Closing resets editing and result, so the next opening starts at the overview.
    val zu = { offen = false; fenster = null; fertig = null }
    // The confirm button follows the state: after saving only OK; while editing, save; otherwise
    // change, but only if aendernAb is null, else just OK. Example: open, change, adjust, save,
    // then OK closes and resets everything.
    AlertDialog(
        onDismissRequest = zu,
        confirmButton = {
            val f = fenster
            when {
                fertig != null -> TextButton(onClick = zu, content = L.okZeiten)
                // speichern gets the window and a callback that stores the result; the save runs
                // in this composable's own scope.
                f != null -> TextButton(onClick = { scope.launch { speichern(f.von, f.bis) { fertig = it } } }, content = L.zeitenSpeichern)
                zeiten.aendernAb == null -> TextButton(onClick = { fenster = Handlungen.Fenster(zeiten.ich.von, zeiten.ich.bis) }, content = L.zeitenAendern)
                else -> TextButton(onClick = zu, content = L.okZeiten)
            }
        },
        dismissButton = { if (fenster != null && fertig == null) TextButton(onClick = { fenster = null }, content = L.abbrechen) },
        title = L.zeitenTitel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val f = fenster
                val r = fertig
                // The body follows the same order: result, then editor, then the overview with the
                // date from which changes are possible again.
                when {
                    r != null -> if (r.ok) Bestaetigung(r.satz.ifBlank { stringResource(R.string.eltern_gespeichert) })
                        else Meldung(handlungsFehler(r, R.string.eltern_ohne_netz))
                    f != null -> {
                        Satz(stringResource(R.string.zeiten_einmal))
                        // Each step moves one end through Handlungen.vonSchieben or bisSchieben,
                        // which return the new window.
                        ZeitSchieber(stringResource(R.string.zeiten_von), f.von) { fenster = Handlungen.vonSchieben(f, it) }
                        ZeitSchieber(stringResource(R.string.zeiten_bis), f.bis) { fenster = Handlungen.bisSchieben(f, it) }
                    }
                    else -> {
                        Satz(stringResource(R.string.erreichbar_satz))
                        Satz(ich, farbe = tinte)
                        Satz(gemeinsam, farbe = tinte)
                        zeiten.aendernAb?.let { Satz(stringResource(R.string.zeiten_wieder_ab, wannText(it))) }
                    }
                }
            }
        },
    )
}

/**
 * Label with the formatted time, then minus and plus buttons that pass -1 and +1 to onSchritt.
 */
@Composable
private fun ZeitSchieber(bezeichnung: String, minuten: Int, onSchritt: (Int) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Satz("$bezeichnung ${Handlungen.hm(minuten)}", Modifier.weight(1f), farbe = tinte)
        OutlinedButton(onClick = { onSchritt(-1) }, content = L.minusZeichen)
        OutlinedButton(onClick = { onSchritt(1) }, content = L.plusZeichen)
    }

/** Eine Datei eines Eintrags (Bild oder PDF) oder der eigene Verlauf als PDF. */
@Composable
private fun ElternDateiSeite(sitzung: Sitzung, fallId: Int, offen: Offen, onZu: () -> Unit) {
    val dokument = remember { mutableStateOf<PdfDokument?>(null) }
    val datei = remember { mutableStateOf<File?>(null) }
    var bild by remember { mutableStateOf<ImageBitmap?>(null) }
    var fehler by remember { mutableStateOf<Int?>(null) }
    // Pair of loaded and total amount from the download callback; (0, 0) until the first report.
    var fortschritt by remember { mutableStateOf(0L to 0L) }
    val ladeVersuch = remember { mutableIntStateOf(0) }
    val zoom = remember { mutableFloatStateOf(1f) }
    // Remembered once, so the tap detector and the image share the same zoom state.
    val tipp = remember { ElternBildTippHandler(zoom) }
    BackHandler(onBack = onZu)
    // Keyed by offen and ladeVersuch, so another file or the retry button restarts loading; the
    // error is cleared first.
    LaunchedEffect(offen, ladeVersuch.intValue) {
        fehler = null
        val r = when (offen) {
            is Offen.Datei -> sitzung.elternDateiLaden(fallId, offen.eintrag) { l, g -> fortschritt = l to g }
            Offen.Verlauf -> sitzung.elternVerlaufLaden(fallId) { l, g -> fortschritt = l to g }
        }
        val f = r.wert
        if (f == null) {
            // Network words get the offline text, every other failure the broken-file text.
            fehler = if (r.fehler == "kein_netz" || r.fehler == "adresse") R.string.eltern_datei_ohne_netz else R.string.eltern_datei_kaputt
            return@LaunchedEffect
        }
        // The file is stored before parsing so the cleanup deletes it even if parsing fails.
        datei.value = f
        // Bilder als große Vorschau, alles andere (PDF, Verlauf) als Dokument.
        if (offen is Offen.Datei && offen.datei.istBild) bild = withContext(Dispatchers.IO) { ElternDateiSeiteVorschauLader(f).laden() }
        else dokument.value = withContext(Dispatchers.IO) { ElternDateiSeiteDokumentLader(f).laden() }
        // Neither an image nor a document came out, so the file counts as broken.
        if (bild == null && dokument.value == null) fehler = R.string.eltern_datei_kaputt
    }
    // Dispose runs when offen changes or this view leaves composition; ElternDateiSeiteAufraeumen
    // is returned as the DisposableEffectResult.
    DisposableEffect(offen) { ElternDateiSeiteAufraeumen(sitzung, dokument, datei) }

    Column(Modifier.fillMaxSize().background(grund)) {
        Markenzeile(sitzung.traeger)
        Column(Modifier.padding(horizontal = 16.dp)) {
            ZurueckKnopf(onZu)
            Seitentitel(if (offen is Offen.Datei) offen.datei.name else stringResource(R.string.eltern_verlauf_titel))
            // Den eigenen Verlauf weitergeben, solange die Seite ihn hält.
            val f = datei.value
            // Sharing is offered only for the history, once the file exists and has opened as a
            // document.
            if (offen == Offen.Verlauf && f != null && dokument.value != null) {
                val kontext = LocalContext.current
                val titel = stringResource(R.string.eltern_teilen_titel)
                Zweitknopf(stringResource(R.string.eltern_teilen), {
                    // The file goes out as a content URI from Anhaenge.uriFuer, with read
                    // permission granted to the receiving app, through a chooser.
                    val senden = Intent(Intent.ACTION_SEND).setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, Anhaenge.uriFuer(kontext, f)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    kontext.startActivity(Intent.createChooser(senden, titel))
                }, Modifier.fillMaxWidth())
            }
        }
        val b = bild
        val d = dokument.value
        val fe = fehler
        // Priority: error with retry, then image, then document, otherwise the loading state.
        when {
            fe != null -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Meldung(stringResource(fe))
                Zweitknopf(stringResource(R.string.erneut), { ladeVersuch.intValue++ }, Modifier.fillMaxWidth())
            }
            // pointerInput keyed on Unit installs the double-tap handler once; graphicsLayer
            // scales the drawn image by zoom.
            b != null -> Image(b, (offen as? Offen.Datei)?.datei?.name,
                Modifier.fillMaxSize().background(flaecheGefuellt).pointerInput(Unit, tipp)
                    .graphicsLayer(scaleX = zoom.floatValue, scaleY = zoom.floatValue))
            d != null -> Seiten(d)
            else -> Column(Modifier.padding(16.dp)) {
                val (bisher, gesamt) = fortschritt
                // Progress is shown in units of 1024, at least 1, e.g. 500 of 3000 bytes gives 1
                // and 2; with a total of 0 no detail line appears.
                Leerzustand(stringResource(R.string.eltern_datei_laedt), if (gesamt > 0) stringResource(R.string.bericht_fortschritt,
                    (bisher / 1024).coerceAtLeast(1), (gesamt / 1024).coerceAtLeast(1)) else null)
            }
        }
    }
}

/** Der Elternbereich für den Chat mit der Fachkraft; lädt nach jeder Änderung (`versuch`) neu. */
@Composable
fun rememberElternStand(sitzung: Sitzung, fallId: Int): ElternStand {
    // A new ElternStand per fallId; reloads run when the case, stand.versuch or sitzung.wiederDa
    // changes, and only a successful load replaces stand.eltern, so failures are dropped.
    val stand = remember(fallId) { ElternStand() }
    LaunchedEffect(fallId, stand.versuch, sitzung.wiederDa) {
        sitzung.elternLaden(fallId).wert?.let { stand.eltern = it }
    }
    return stand
}

/** Die Leiste im Chat mit der Fachkraft: wer mitliest (Stufe) und die eigenen Zeiten. */
@Composable
fun ElternLeisteFachkraftChat(sitzung: Sitzung, fallId: Int, stand: ElternStand, zeiten: Erreichbar?) {
    val scope = rememberCoroutineScope()
    val eltern = stand.eltern
    var wahl by remember { mutableStateOf<String?>(null) }
    // No buttons while nothing is loaded.
    val knoepfe = eltern?.let { Elternregeln.knoepfe(it) }.orEmpty()
    // Nothing at all when there are neither level buttons nor times.
    if (knoepfe.isEmpty() && zeiten == null) return
    Column(
        Modifier.fillMaxWidth().background(karte).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (eltern != null && knoepfe.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The button matching eltern.stufe is selected; a tap opens the dialog only for
                // another level and only when the buttons are not locked.
                knoepfe.forEach { k ->
                    Wahlknopf(stringResource(knopfText(k)), k == eltern.stufe, { if (k != eltern.stufe && !eltern.knoepfeGesperrt) wahl = k },
                        Modifier.weight(1f), ansage = stringResource(knopfZeile(k)))
                }
            }
            // Either the locked notice or the line describing the current level.
            Satz(if (eltern.knoepfeGesperrt) stringResource(R.string.eltern_knoepfe_gesperrt)
                else stringResource(R.string.eltern_knopf_gilt, stringResource(knopfZeile(eltern.stufe))))
        }
        // Only failures are shown here.
        stand.ergebnis?.let { r -> if (!r.ok) Meldung(handlungsFehler(r, R.string.eltern_ohne_netz)) }
        Erreichbarkeit(zeiten) { v, b, fertig -> ElternLeisteFachkraftErreichbar(fertig, sitzung, fallId, v, b).ausfuehren() }
    }
    val k = wahl
    if (eltern != null && k != null) {
        // Lockern braucht die Zustimmung des anderen Elternteils und wird erst vorgeschlagen.
        val lockert = Elternregeln.lockert(eltern.stufe, k)
        // lockert decides both the dialog title and the confirm label.
        val titel = stringResource(if (lockert) R.string.eltern_waehlen_lockern else R.string.eltern_waehlen_sofort)
        val satz = stringResource(knopfZeile(k))
        val ja = stringResource(if (lockert) R.string.eltern_waehlen_vorschlagen else R.string.eltern_waehlen_ja)
        AlertDialog(
            onDismissRequest = { wahl = null },
            confirmButton = {
                TextButton(onClick = { wahl = null; scope.launch { ElternLeisteFachkraftStufe(sitzung, fallId, k, stand).ausfuehren() } }) {
                    Text(ja, color = famBlauGedrueckt)
                }
            },
            dismissButton = { TextButton(onClick = { wahl = null }, content = L.abbrechen) },
            title = { Text(titel) },
            text = { Text(satz) },
        )
    }
}

/**
 * Any level word other than "ohne" and "mitlesen" gets the indirect texts; knopfZeile maps the
 * descriptions the same way.
 */
private fun knopfText(k: String) = when (k) {
    "ohne" -> R.string.eltern_knopf_ohne
    "mitlesen" -> R.string.eltern_knopf_mit
    else -> R.string.eltern_knopf_indirekt
}

private fun knopfZeile(k: String) = when (k) {
    "ohne" -> R.string.eltern_knopf_ohne_zeile
    "mitlesen" -> R.string.eltern_knopf_mit_zeile
    else -> R.string.eltern_knopf_indirekt_zeile
}

/** Ein offener Vorschlag des Elternbereichs, im Chat mit der Fachkraft beantwortbar. */
@Composable
fun ElternVorschlaegeImChat(sitzung: Sitzung, fallId: Int, stand: ElternStand) {
    // Shows nothing without an open proposal.
    val v = stand.eltern?.vorschlag ?: return
    val scope = rememberCoroutineScope()
    Kasten {
        Satz(if (v.von == "du") stringResource(R.string.eltern_ereignis_eigener) else stringResource(R.string.eltern_ereignis_bitte, v.vonName), fett = true)
        Satz(v.wort, farbe = tinte)
        // With answering possible, yes and no; otherwise, if it waits for others, whom it waits
        // for.
        if (Elternregeln.antwortMoeglich(v)) {
            Hauptknopf(stringResource(R.string.eltern_zusage), { scope.launch { elternVorschlagImChatAnwenden(sitzung, fallId, v.id, true, stand) } }, Modifier.fillMaxWidth())
            Zweitknopf(stringResource(R.string.eltern_absage), { scope.launch { elternVorschlagImChatAnwenden(sitzung, fallId, v.id, false, stand) } }, Modifier.fillMaxWidth())
        } else if (v.wartetAuf.isNotEmpty()) Satz(stringResource(R.string.eltern_ereignis_eigener_offen, v.wartetAuf.joinToString(", ")))
        Satz(stringResource(R.string.eltern_vorschlag_im_eltern_chat))
    }
}

// --- Aktionen ---------------------------------------------------------------

/** Ein Ergebnis zeigen, wenn es etwas zu sagen hat; nach Erfolg neu laden. */
private fun nachher(r: Ergebnis, ergebnis: MutableState<Ergebnis?>, versuch: MutableIntState) {
    // Examples: ok with a blank satz stores null, so no message, and reloads; ok with a sentence
    // stores it and reloads; a failure is stored and nothing reloads.
    ergebnis.value = r.takeIf { !it.ok || it.satz.isNotBlank() }
    if (r.ok) versuch.intValue++
}

/** Zustimmen (true) oder die Zustimmung zurücknehmen (false). */
internal fun zustimmen(
    scope: CoroutineScope, sitzung: Sitzung, fallId: Int, ergebnis: MutableState<Ergebnis?>, versuch: MutableIntState, z: Boolean,
) {
    scope.launch { nachher(sitzung.elternZustimmen(fallId, z), ergebnis, versuch) }
}

/** Einen Vorschlag annehmen oder ablehnen; der eigene wird mit false zurückgezogen. */
internal fun vorschlagAntworten(
    scope: CoroutineScope, sitzung: Sitzung, fallId: Int, ergebnis: MutableState<Ergebnis?>, versuch: MutableIntState, i: Int, z: Boolean,
) {
    scope.launch { nachher(sitzung.elternVorschlag(fallId, i, z), ergebnis, versuch) }
}

/** Die eigene Pause beginnen (true) oder beenden (false). */
private fun elternPauseSetzen(
    scope: CoroutineScope, sitzung: Sitzung, fallId: Int, an: Boolean, ergebnis: MutableState<Ergebnis?>, versuch: MutableIntState,
) {
    scope.launch { nachher(sitzung.elternPause(fallId, an), ergebnis, versuch) }
}

/** Nimmt einen gelesenen Anhang an oder sagt, warum nicht. */
internal fun elternSeiteAnnehmen(
    kontext: Context, anhang: MutableState<Anhang?>, anhangFehler: MutableState<String?>,
    ergebnis: MutableState<Ergebnis?>, gelesen: AnhangLesen,
) {
    // Clears the last send result, so an old message does not stand next to the new attachment.
    ergebnis.value = null
    // Only Ok replaces the attachment; on the two failures the previous one stays and an error
    // text is set.
    anhangFehler.value = when (gelesen) {
        is AnhangLesen.Ok -> { anhang.value = gelesen.anhang; null }
        is AnhangLesen.ZuGross -> kontext.getString(R.string.eltern_anhang_zu_gross, gelesen.name, Elternregeln.groesse(gelesen.bytes))
        AnhangLesen.Unbrauchbar -> kontext.getString(R.string.eltern_anhang_unbrauchbar)
    }
}

/**
 * Sendet erst einen gewählten Anhang, dann den Text. Nach einem Sperrwort geht der Text mit
 * [trotzdem] noch einmal; ein inzwischen geltender Stopp deckt die Seite wieder ab.
 */
internal fun elternSeiteSenden(
    scope: CoroutineScope, text: MutableState<String>, sperrwort: MutableState<String>, sendet: MutableState<Boolean>,
    sitzung: Sitzung, fallId: Int, eingefuegt: SnapshotStateMap<Int, String>, antwort: MutableState<ElternEintrag?>,
    termine: List<ChatTermin>, ergebnis: MutableState<Ergebnis?>, lesen: MutableState<Boolean>, versuch: MutableIntState,
    trotzdem: Boolean = true, anhang: MutableState<Anhang?>? = null,
) {
    // Clearing sperrwort closes the blocked-word dialog, and sendet disables the input until the
    // coroutine ends.
    sperrwort.value = ""
    sendet.value = true
    scope.launch {
        // r stays null when there is no attachment.
        var r = anhang?.value?.let { sitzung.elternDatei(fallId, it) }
        if (r?.ok == true) anhang?.value = null
        // The text goes only if the attachment succeeded or there was none (r null). Example: the
        // attachment fails, r.ok is false, and the text stays unsent in the field.
        if (r?.ok != false && text.value.isNotBlank()) {
            // Candidate lines for appointment ids come from the inserted lines and from every
            // appointment's line.
            val ids = Terminzeilen.ids(text.value, eingefuegt.entries.map { it.key to it.value } + termine.map { it.id to it.zeile })
            // 0 stands for no reply target.
            r = sitzung.elternNachricht(fallId, text.value, antwort.value?.id ?: 0, trotzdem, ids)
            if (r.ok) {
                text.value = ""
                antwort.value = null
                eingefuegt.clear()
            }
            // A blocked word opens the dialog with the server's sentence, or a single space when
            // it is blank, so the isNotEmpty check still opens it.
            if (r.code == "sperrwort") sperrwort.value = r.satz.ifBlank { " " }
        }
        // A "stopp" answer resets lesen, so after the reload the stop sheet covers the page again.
        if (r?.code == "stopp") lesen.value = false
        // The blocked-word result is kept out of the bar because the dialog shows it.
        ergebnis.value = r?.takeIf { it.code != "sperrwort" }
        // Reloads after success or a stop.
        if (r?.ok == true || r?.code == "stopp") versuch.intValue++
        sendet.value = false
    }
}

// --- Hilfsklassen ------------------------------------------------------------

/** Doppeltipp: zwischen 1-fach und 2-fach umschalten. */
private class ElternBildTippHandler(private val zoom: MutableFloatState) :
    PointerInputEventHandler {
    /**
     * detectTapGestures keeps handling double taps for as long as the pointerInput stays
     * installed.
     */
    override suspend fun PointerInputScope.invoke() {
        // Any zoom above 1 resets to 1; otherwise it jumps to 2.
        detectTapGestures(onDoubleTap = {
            zoom.floatValue = if (zoom.floatValue > 1f) 1f else 2f
        })
    }
}

/** Lädt das Bild eines Eintrags einmalig in [bilder]. */
private class ElternBlaseBildLader(
    private val bilder: SnapshotStateMap<Int, ImageBitmap>,
    private val ein: ElternEintrag,
    private val ladeBild: suspend (ElternEintrag) -> ImageBitmap?
) {
    suspend fun laden() {
        // An image already cached for this id is never loaded a second time.
        if (bilder[ein.id] != null) return
        // A null result stores nothing, so the next call tries again.
        ladeBild(ein)?.let { bilder[ein.id] = it }
    }
}

/** Räumt Dokument und temporäre Datei auf. */
private class ElternDateiSeiteAufraeumen(
    private val sitzung: Sitzung,
    private val dokumentState: MutableState<PdfDokument?>,
    private val dateiState: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        // Close the document before clearing the state; once nulled, nothing here could still
        // close it.
        dokumentState.value?.schliessen()
        dokumentState.value = null
        // After the document is closed the downloaded file is deleted and
        // sitzung.berichteVergessen is called.
        dateiState.value?.delete()
        sitzung.berichteVergessen()
    }
}

/** Öffnet die PDF-Datei als Dokument; bei einem Fehler null. */
private class ElternDateiSeiteDokumentLader(private val file: File) {
    /**
     * Any exception from the PdfDokument constructor becomes null instead of propagating.
     */
    fun laden(): PdfDokument? = runCatching { PdfDokument(file) }.getOrNull()
}

/** Erzeugt die Vorschau einer Datei. */
private class ElternDateiSeiteVorschauLader(private val file: File) {
    /**
     * A null from Anhaenge.vorschau stays null, so callers must handle a missing preview.
     */
    fun laden(): ImageBitmap? =
        Anhaenge.vorschau(file, 2400)?.asImageBitmap()
}

/** Setzt die Erreichbarkeit und meldet das Ergebnis an [fertig] zurück. */
private class ElternLeisteFachkraftErreichbar(
    private val fertig: (Ergebnis) -> Unit,
    private val sitzung: Sitzung,
    private val fallId: Int,
    private val v: Int,
    private val b: Int
) {
    suspend fun ausfuehren() {
        val ergebnis = sitzung.erreichbarSetzen(fallId, v, b)
        // fertig runs after the call completes and receives the result whether it succeeded or
        // not.
        fertig(ergebnis)
    }
}

/**
 * Setzt die Elternstufe des Falls, merkt sich das Ergebnis in [stand]
 * und zählt bei Erfolg den Versuch hoch.
 */
private class ElternLeisteFachkraftStufe(
    private val sitzung: Sitzung,
    private val fallId: Int,
    private val s: String,
    private val stand: ElternStand
) {
    suspend fun ausfuehren() {
        val ergebnis = sitzung.elternStufe(fallId, s)
        // The result is stored even on failure; only a successful call increments versuch.
        stand.ergebnis = ergebnis
        if (ergebnis.ok) {
            stand.versuch = stand.versuch + 1
        }
    }
}

/** Lädt die Eltern zum Fall ein, meldet das Ergebnis an [fertig] und schließt bei Erfolg das Blatt. */
private class ElternSeiteEinladung(
    private val sitzung: Sitzung,
    private val fallId: Int,
    private val fertig: (Ergebnis, String?) -> Unit,
    private val ergebnisState: MutableState<Ergebnis?>,
    private val versuchState: MutableIntState,
    private val modBlattState: MutableState<Boolean>
) {
    suspend fun ausfuehren() {
        // elternEinladen returns the result together with a link, which may be null.
        val (ergebnis, s) = sitzung.elternEinladen(fallId)
        // ergebnisState is already set when fertig runs, so the callback sees the new result.
        // On failure the sheet stays open and versuch is not incremented.
        nachher(ergebnis, ergebnisState, versuchState)
        fertig(ergebnis, s)
        if (ergebnis.ok) modBlattState.value = false
    }
}

/** Delegiert „Trotzdem senden" an [elternSeiteSenden]. */
private class ElternSeiteTrotzdemAktion(
    private val scope: CoroutineScope,
    private val textState: MutableState<String>,
    private val sperrwortState: MutableState<String>,
    private val sendetState: MutableState<Boolean>,
    private val sitzung: Sitzung,
    private val fallId: Int,
    private val eingefuegt: SnapshotStateMap<Int, String>,
    private val antwortState: MutableState<ElternEintrag?>,
    private val termine: List<ChatTermin>,
    private val ergebnisState: MutableState<Ergebnis?>,
    private val lesenState: MutableState<Boolean>,
    private val versuchState: MutableIntState
): () -> Unit {
    /**
     * State holders are passed rather than their values, so the send sees the current text at call
     * time; fallId, termine and sitzung stay fixed when this instance is built.
     */
    override fun invoke() {
        // Calls with the defaults trotzdem = true and anhang = null, so the retry sends only the
        // text again.
        elternSeiteSenden(scope, textState, sperrwortState, sendetState, sitzung, fallId, eingefuegt, antwortState, termine, ergebnisState, lesenState, versuchState)
    }
}
