/*
 * Draws the signed-in home screen and every page it leads to, choosing the page from a saved route
 * string and a saved case id in Hauptblatt. StartBlatt loads the start data, refreshes the status
 * every 15 seconds, and lays out blocks per case, followed by the connect block, the contacts and
 * logout card, and the emergency note. Tapping a row hands a case id and a route back to
 * Hauptblatt. Case pages ask sitzung.fallLaden for the case sheet and read fall, fallStand, laedt
 * and ladeFehler, which the Sitzung shares between all pages. On the appointments page, no new
 * reschedule answer starts while one is in flight, and a calendar entry is handed to the device as
 * an insert intent in Berlin time.
 */
package de.evmenix.familie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.familie.R
import de.evmenix.familie.daten.OhneFachstelleAn
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Startregeln
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import de.evmenix.familie.ui.theme.karte
import de.evmenix.familie.ui.theme.kartenForm
import de.evmenix.familie.ui.theme.kartenlinie
import de.evmenix.familie.ui.theme.trennlinie
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.evmenix.familie.daten.Elternregeln
import kotlinx.coroutines.launch
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import de.evmenix.familie.daten.Einladung
import de.evmenix.familie.daten.FallKurz
import android.content.Context
import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import de.evmenix.familie.daten.ElternKurz
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.pluralStringResource
import kotlinx.coroutines.CoroutineScope
import androidx.activity.compose.BackHandler
import de.evmenix.familie.ui.theme.tinteLeise
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Termin
import de.evmenix.familie.daten.FallBlatt
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import de.evmenix.familie.ui.theme.warnen
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import de.evmenix.familie.ui.theme.famBlau
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.verticalScroll
import android.Manifest
import android.content.ActivityNotFoundException
import android.os.Build
import android.provider.CalendarContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import de.evmenix.familie.daten.Hinweise
import de.evmenix.familie.daten.Pruefung
import de.evmenix.familie.daten.Start
import de.evmenix.familie.ui.theme.flaecheGefuellt
import de.evmenix.familie.ui.theme.kopfFamilie
import de.evmenix.familie.ui.theme.kopfFamilieSchrift
import de.evmenix.familie.ui.theme.kopfUmgang
import de.evmenix.familie.ui.theme.kopfUmgangSchrift
import de.evmenix.familie.daten.Nachtruhe

/**
 * Das Blatt: die Startseite und die Seiten, zu denen sie führt.
 */

@Composable
fun Hauptblatt(sitzung: Sitzung) {
    // Die gewählte Fachstelle (Index) für die Seiten, die eine brauchen.
    var gewaehlt by rememberSaveable { mutableStateOf<Int?>(null) }
    // Welche Bildschirmseite auf dem Blatt liegt. null ist die Startseite.
    // rememberSaveable: eine Drehung oder ein abgetöteter Prozess darf das Blatt
    // nicht auf die Startseite zurückwerfen.
    var seite by rememberSaveable { mutableStateOf<String?>(null) }
    // The scroll state lives in Hauptblatt rather than in StartBlatt, so it outlives StartBlatt
    // leaving composition while a subpage is shown, and the start page comes back at its old
    // scroll position.
    val scroll = rememberScrollState()

    // Returns to the start page by clearing both the route and the case. Every subpage gets this
    // function as its back action.
    fun neu() {
        seite = null
        gewaehlt = null
    }
    // Sets the case and the route in one call. gewaehlt holds whatever id the caller passes, which
    // is kurz.id from the start blocks, and the route string picks the page in the when below.
    fun waehle(wert: Int?, was: String) {
        gewaehlt = wert
        seite = was
    }

    // Ist der Merker zurStartseite gesetzt, wird er gelöscht und das Blatt
    // kehrt auf die Startseite zurück.
    LaunchedEffect(sitzung.zurStartseite) {
        // The effect is keyed on the flag. Writing false restarts it, and the restarted run sees
        // false and does nothing, so each raised flag causes exactly one return to the start page.
        if (sitzung.zurStartseite) {
            // The flag is cleared before navigating, so the restarted effect does not call neu() a
            // second time.
            sitzung.zurStartseite = false
            neu()
        }
    }

    // With no route the start page is drawn and the function returns early, so nothing in the when
    // below is composed.
    if (seite == null) {
        StartBlatt(sitzung, scroll) { wert, was -> waehle(wert, was) }
        return
    }

    // The first four routes work without a case. All other routes fall through to the branch that
    // requires gewaehlt.
    when (seite) {
        "kontakt" -> KontaktSeite(sitzung, ::neu)
        "qr" -> QrSeite(sitzung, ::neu)
        "angaben" -> AngabenSeite(sitzung, ::neu)
        "zeit_wahl" -> ZeitWahlSeite(sitzung, { wert -> waehle(wert, "zeit") }, ::neu)

        else -> {
            // Ab hier braucht jede Seite eine gewählte Fachstelle.
            val wert = gewaehlt
            // A case route without a case, for example one restored with gewaehlt still null, goes
            // back to the start page from an effect rather than by writing state during
            // composition.
            if (wert == null) { SofortZurueck(::neu); return }
            // Only "termine" and "zeit" have their own pages here. Every other route, such as
            // chat, eltern, berichte or bericht:<id>, goes to FallZiel, which may switch routes
            // through onZiel while keeping the same case. seite is non-null here because the null
            // case returned above.
            when (seite) {
                "termine" -> TermineSeite(sitzung, wert, ::neu)
                "zeit" -> VerfuegbarkeitSeite(sitzung, wert, onErfolg = {}) {
                    // Ohne Fall für die Verfügbarkeit zurück zur Zeitwahl, sonst zur Startseite.
                    if (Startregeln.verfuegbarkeitFall(sitzung.start?.faelle.orEmpty()) == null) waehle(null, "zeit_wahl")
                    else neu()
                }
                else -> FallZiel(sitzung, wert, seite!!, onZiel = { b -> waehle(wert, b) }, onZurueck = ::neu)
            }
        }
    }
}

@Composable
private fun Laedt() {
    // The loading row is a spinner followed by bold text. The text variant is chosen by
    // OhneFachstelleAn.an, the same flag KeineVerbindung checks.
    Row(
        modifier = Modifier.padding(vertical = 24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 12 dp end padding separates the spinner from the text.
        EvmenixSchleife(Modifier.padding(end = 12.dp))
        Satz(
            stringResource(if (OhneFachstelleAn.an) R.string.laedt_ohne else R.string.laedt),
            farbe = tinte, fett = true,
        )
    }
}

@Composable
private fun KeineVerbindung(fehlerKey: String, onErneut: () -> Unit) {
    // These are the same two error keys that StartBlatt treats as offline. Only they get the
    // heading and the longer connection text; any other key is shown as a single sentence through
    // fehlerSatz.
    if (fehlerKey == "kein_netz" || fehlerKey == "adresse") {
        // The title is marked as a heading so screen readers can jump to it.
        Text(
            stringResource(R.string.keine_verbindung_titel),
            style = MaterialTheme.typography.titleMedium,
            color = tinte,
            // Titel als Überschrift markiert.
            modifier = Modifier.semantics { heading() },
        )
        // Positional arguments: the modifier, the colour and the bold flag, matching the named
        // fett = true used in Laedt.
        Satz(
            stringResource(
                if (OhneFachstelleAn.an) R.string.keine_verbindung_text_ohne
                else R.string.keine_verbindung_text,
            ),
            Modifier,
            tinte,
            true,
        )
    } else {
        // For any key other than the two network keys, fehlerSatz turns the key into a sentence.
        Meldung(fehlerSatz(fehlerKey))
    }
    // The retry button is shown in both branches, so the user can always ask again.
    Zweitknopf(stringResource(R.string.erneut), onClick = onErneut, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun StandZeile(zeitpunkt: Long) {
    // The day is compared in the system default zone, the same zone SimpleDateFormat uses by
    // default, so the chosen pattern and the printed time agree.
    val heute = LocalDate.now()
    // Data saved today shows only the time, for example 14:30. Data from any other day shows day
    // and month before the time.
    val muster = if (
        Instant.ofEpochMilli(zeitpunkt).atZone(ZoneId.systemDefault()).toLocalDate() == heute
    ) {
        "HH:mm"
    } else {
        "dd.MM., HH:mm"
    }
    // A new formatter is built on every composition because SimpleDateFormat holds mutable state.
    // The German locale fixes the separators and digits.
    val zeit = SimpleDateFormat(muster, Locale.GERMANY).format(Date(zeitpunkt))
    // The null title gives a hint area without a heading, so only the sentence about the age of
    // the data appears.
    Hinweisflaeche(null) {
        Satz(stringResource(R.string.ohne_netz_stand, zeit), Modifier, tinte, true)
    }
}

// --- Bausteine ---------------------------------------------------------------

@Composable
private fun ZeilenKarte(inhalt: @Composable () -> Unit) {
    // The clip comes before the background, so rows that draw their own background stay inside the
    // rounded card. The border is drawn over the content.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(kartenForm)
            .background(karte, kartenForm)
            .border(1.dp, kartenlinie, kartenForm),
    ) { inhalt() }
}

/**
 * The divider between rows inside a card, in the shared divider colour.
 */
@Composable
private fun Linie() = HorizontalDivider(color = trennlinie)

/**
 * Das Startblatt: Gruß, Stand und Fehler, je Fall die passenden Blöcke,
 * Verbinden, die Zeilenkarte und der Notruf; darüber bei Bedarf
 * die Abmeldefrage.
 */
@Composable
private fun StartBlatt(
    sitzung: Sitzung,
    rolle: ScrollState,
    onZiel: (Int?, String) -> Unit,
) {
    // This scope is tied to the start page's composition. It serves only the retry button, so a
    // retry that is still running is cancelled when the page leaves composition.
    val verlauf = rememberCoroutineScope()
    // This state opens the logout question. abmeldeZeile sets it, and abmeldenBestaetigt and
    // schliessen clear it.
    val abmeldenOffen = remember { mutableStateOf(false) }

    // Beim Einstieg und bei jedem Wiedereintritt den Start neu laden.
    LaunchedEffect(sitzung.wiederDa) { sitzung.startLaden() }
    // Den Stand sofort und danach alle 15 s neu holen, solange das Blatt
    // komponiert ist; mit der Komposition endet auch die Schleife.
    LaunchedEffect(sitzung.wiederDa) {
        // Both effects are keyed on sitzung.wiederDa, so a change of that value restarts the full
        // load and also restarts this refresh loop from its first immediate call.
        sitzung.meLaden()
        // The loop never ends by itself. Cancelling the LaunchedEffect, by leaving composition or
        // by a key change, interrupts the delay and stops it.
        while (true) {
            // The wait comes before each reload, so meLaden runs at 0 s, 15 s, 30 s and so on.
            kotlinx.coroutines.delay(15_000)
            sitzung.meLaden()
        }
    }

    // The start data is read once into a local value, so the null check below smart-casts it for
    // the rest of the content lambda.
    val start = sitzung.start
    // The scroll state from Hauptblatt is passed as rolle, so the start page keeps its scroll
    // position across subpages.
    Seite(traeger = sitzung.traeger, rolle = rolle) {
        if (start == null) {
            // Ist das Erstladen gescheitert, den Fehler zeigen und neu fragen lassen.
            if (!sitzung.laedt && sitzung.ladeFehler != null) {
                // ladeFehler is read again with !! after the check one line above. The retry runs
                // startLaden in this page's scope.
                KeineVerbindung(sitzung.ladeFehler!!, onErneut = { verlauf.launch { sitzung.startLaden() } })
            } else {
                Laedt()
            }
            // The return leaves only the Seite content lambda. The logout question below is still
            // evaluated.
            return@Seite
        }
        // Um die Erlaubnis für Benachrichtigungen bitten, sobald das Blatt Daten hat.
        ErlaubnisErbitten(sitzung, sitzung.startStand == null)
        // The greeting is formatted here with the trimmed first name, because stringResource must
        // be called in composition and not inside Startregeln.
        val begruessung = stringResource(R.string.gruss_hallo, sitzung.vorname.trim())
        val ohne = stringResource(R.string.gruss_ohne)
        // The lambda ignores its argument and returns the text formatted above. It is remembered
        // per text, so the same lambda object is passed as long as the name does not change.
        val gruss = remember(begruessung) { { _: String -> begruessung } }
        // Startregeln.gruss receives the raw first name, the greeting function and the wording
        // without a name, and picks the title from them.
        Seitentitel(Startregeln.gruss(sitzung.vorname, gruss, ohne))
        MeAnfragen(sitzung)
        val ladeFehler = sitzung.ladeFehler
        // Offline means exactly the two network keys that KeineVerbindung also treats specially.
        val offline = ladeFehler == "kein_netz" || ladeFehler == "adresse"
        // Ohne Netz zeigt eine blasse Zeile, wie alt der gehaltene Stand ist.
        sitzung.startStand?.let { if (offline) StandZeile(it) }
        // Andere Fehler als fehlendes Netz werden bei gehaltenen Daten ausdrücklich gemeldet.
        if (sitzung.startStand != null && ladeFehler != null && !offline)
            Meldung(fehlerSatz(ladeFehler))
        Aktualisierungshinweis(sitzung)
        // With no cases only the empty state appears, and the forEach below draws nothing.
        if (start.faelle.isEmpty()) Leerzustand(stringResource(R.string.leer_keine_termine))
        // Without a service agency, a case shows its invitation block if it has an invitation,
        // otherwise the parent block when Elternregeln allows it. In the normal mode a case shows
        // the case block and then, when allowed, the parent block.
        start.faelle.forEach { kurz ->
            when {
                // EinladungBlock returns Unit, so let yields a non-null value whenever an
                // invitation exists. The run branch therefore runs only when einladung is null.
                start.ohneFachstelle -> kurz.einladung?.let {
                    EinladungBlock(sitzung, kurz, it)
                } ?: run { if (Elternregeln.zeigen(kurz)) ElternBlock(sitzung, kurz, onZiel) }
                else -> {
                    // The case block always comes first, so the parent block sits directly under
                    // its own case.
                    FallBlock(kurz, onZiel)
                    if (Elternregeln.zeigen(kurz)) ElternBlock(sitzung, kurz, onZiel)
                }
            }
        }
        // Both callbacks open pages that need no case, so the case id is null.
        VerbindenBlock(
            sitzung,
            onQr = { onZiel(null, "qr") },
            onAngaben = { onZiel(null, "angaben") },
        )

        // Die Zeilen führen unter anderem zur Abmeldefrage.
        ZeilenKarte {
            // Contacts and availability come first, followed by a divider and the lock switch with
            // the logout row.
            startBlattKontakte(start, onZiel)
            Linie()
            abmeldeZeile(sitzung, abmeldenOffen)
        }

        // The emergency note is the last item on the page.
        Notruf()
    }
    // The question is drawn outside Seite so that it overlays the page. It also appears while
    // start data is still loading.
    if (abmeldenOffen.value) {
        // onJa is remembered per sitzung. It captures abmeldenOffen, which stays the same object
        // for as long as StartBlatt is composed.
        AbmeldenFrage(
            onJa = remember(sitzung) {
                {
                    // The question is closed first and the logout runs afterwards.
                    abmeldenBestaetigt(sitzung, abmeldenOffen)
                }
            },
            onNein = { schliessen(abmeldenOffen) },
            ohneFachstelle = sitzung.start?.ohneFachstelle == true,
        )
    }
}

// Die Einladung: je nach Stand den Code zeigen, eine neue erzeugen oder warten.
@Composable
private fun EinladungBlock(
    sitzung: Sitzung,
    kurz: FallKurz,
    einladung: Einladung,
) {
    // The same text serves as the block title and as its spoken heading; the block has no
    // subtitle.
    val titel = stringResource(R.string.eltern_titel)
    val context = LocalContext.current
    // Creation runs in this block's scope, so it is cancelled if the block leaves composition.
    val scope = rememberCoroutineScope()
    // These are remembered without keys, so they keep their values when sitzung or kurz change.
    // erzeugt is true while a creation runs, so both create buttons are disabled meanwhile.
    val laeuft = remember { mutableStateOf(false) }
    // erzeugt reads laeuft through a delegate, so every read, including one inside a lambda, sees
    // the current value.
    val erzeugt by laeuft
    val fehlerZustand = remember { mutableStateOf<String?>(null) }
    val fehler by fehlerZustand
    // The guard reads erzeugt when the button is clicked, not when the lambda is built.
    // erzeugeEinladung receives laeuft and fehlerZustand to report that it is running and any
    // error. The lambda is rebuilt only when scope, sitzung or kurz change.
    val erzeugen = remember(scope, sitzung, kurz) {
        {
            if (!erzeugt) {
                scope.launch { erzeugeEinladung(sitzung, kurz, laeuft, fehlerZustand) }
            }
            // The trailing Unit fixes the lambda's result type as Unit, whichever branch runs.
            Unit
        }
    }
    // An invitation has no case type yet, so the header uses the neutral colours.
    Block(titel, null, titel, Startregeln.Ton.Neutral) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(INNEN),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The state string picks the content. Any value other than the three named ones,
            // including an empty one, falls to the create branch.
            when (einladung.stand) {
                // Liegt bei der Familie, die Uhr läuft.
                "offen" -> {
                    Text(
                        stringResource(R.string.einladung_titel),
                        style = MaterialTheme.typography.titleSmall,
                        color = tinte,
                        modifier = Modifier.semantics { heading() },
                    )
                    // Der Code, in zwei Gruppen geteilt.
                    val codeText = einladung.code.take(3) + " " + einladung.code.drop(3)
                    // Display text example: a code of six characters ABCDEF becomes ABC DEF. A
                    // code of three characters or fewer gets a trailing space.
                    Text(
                        text = codeText,
                        style = TextStyle(
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 30.sp,
                            letterSpacing = 3.sp,
                        ),
                        color = tinte,
                        modifier = Modifier.semantics {
                            // The spoken text is taken from the raw code, not from the grouped
                            // display text, so the inserted space is never read out.
                            einladungCodeDescription(einladung)
                        },
                    )
                    // The formatted deadline is computed once and used both on screen and in the
                    // shared message.
                    val bis = wannText(einladung.bis)
                    Satz(stringResource(R.string.einladung_bis, bis), farbe = tinte)
                    Satz(stringResource(R.string.einladung_schicken_satz), farbe = tinte)
                    val schicken = stringResource(R.string.einladung_schicken)
                    // The shared message takes the trimmed first name, or a fallback wording if it
                    // is blank, then the download link, the grouped code and the deadline.
                    val text = stringResource(
                        R.string.einladung_teilen_text,
                        sitzung.vorname.trim().ifBlank {
                            stringResource(R.string.eltern_anderer)
                        },
                        sitzung.ladeLink,
                        codeText,
                        bis,
                    )
                    // Sharing goes through the system chooser, so the user picks the app that
                    // sends the message.
                    Hauptknopf(schicken, onClick = {
                        teileLinkAlsText(context, schicken, text)
                    }, modifier = Modifier.fillMaxWidth())
                    // The waiting sentence already appears while the code is open, below the share
                    // button.
                    Satz(stringResource(R.string.einladung_wartet))
                }
                // Angekommen, wartet auf das Ja der Familie.
                "wartet" -> Satz(stringResource(R.string.einladung_wartet), farbe = tinte)
                // Nicht angenommen: eine neue Einladung anbieten.
                "nicht_angenommen" -> {
                    // A hint area with no title frames the sentence about the declined invitation.
                    Hinweisflaeche(null) {
                        Satz(stringResource(R.string.einladung_nicht), farbe = tinte)
                    }
                    // This is a secondary button, unlike the main button in the no-invitation
                    // branch. It is disabled while a creation runs, like the main button.
                    Zweitknopf(
                        stringResource(R.string.einladung_neu),
                        onClick = erzeugen,
                        modifier = Modifier.fillMaxWidth(),
                        aktiv = !erzeugt,
                    )
                    // The deadline sentence is repeated under both create buttons.
                    Satz(stringResource(R.string.einladung_frist_allein))
                }
                // Keine Einladung: ein Knopf macht eine.
                else -> {
                    Satz(stringResource(R.string.start_ohne_satz), farbe = tinte)
                    Hauptknopf(
                        stringResource(R.string.einladung_erzeugen),
                        onClick = erzeugen,
                        modifier = Modifier.fillMaxWidth(),
                        aktiv = !erzeugt,
                    )
                    Satz(stringResource(R.string.einladung_frist_allein))
                }
            }
            // A creation error shows below whichever state is current, until fehlerZustand is
            // cleared.
            fehler?.let { Meldung(fehlerSatz(it)) }
            // The protection hint closes the block in every state.
            Satz(stringResource(R.string.schutz_hinweis))
        }
    }
}

fun SemanticsPropertyReceiver.einladungHeading() {
    // An extension on the semantics receiver, so it can be called inside Modifier.semantics { }
    // like heading().
    this.heading()
}

// Code Zeichen für Zeichen vorlesen lassen
fun SemanticsPropertyReceiver.einladungCodeDescription(einladung: Einladung) {
    // Example: the code ABC gives the spoken text A B C, so a screen reader names each character
    // instead of trying to read a word.
    this.contentDescription = einladung.code.toCharArray().joinToString(" ")
}

private fun setElternDialogVisible(state: MutableState<Boolean>, z: Boolean) {
    // The one writer behind both anfragenDialogOeffnen and anfragenDialogSchliessen.
    state.value = z
}

fun teileLinkAlsText(context: Context, titel: String, text: String) {
    // A plain-text send intent with the message as EXTRA_TEXT.
    val senden = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser shows titel as its heading, so the user picks the target app each time.
    context.startActivity(Intent.createChooser(senden, titel))
}

// --- Block: Eltern -----------------------------------------------------------

@Composable
private fun ElternBlockWege(
    kurz: ElternKurz, sitzung: Sitzung, context: Context,
    anfragenDialog: MutableState<Boolean>, erklaert: Boolean,
) {
    // erklaert is true when no row sits above these paths (the block without a status line), and
    // false when the chat row is above. Block already draws a divider under its header, so the
    // first row needs no divider of its own.
    if (kurz.link) {
        if (!erklaert) Linie()
        val ladelink = sitzung.ladeLink
        val senden = stringResource(R.string.link_schicken)
        val text = stringResource(R.string.link_schicken_text, ladelink)
        Zeile(
            senden, onClick = {
                teileLinkAlsText(context, senden, text)
            }, symbol = R.drawable.ic_senden,
            beschreibung = stringResource(R.string.link_schicken_unter), innen = INNEN,
        )
    }
    if (kurz.anfrage) {
        // The request row gets a divider unless it is the first row, which is the case only when
        // erklaert is true and there is no link row. Example: erklaert true with both paths gives
        // no line above the link and one line between link and request; erklaert false with only
        // the request gives one line under the chat row.
        if (!(erklaert && !kurz.link)) Linie()
        val chatAnfragen = stringResource(R.string.chat_anfragen)
        // The row only opens the yes/no question. The request itself is sent from its confirm
        // button.
        Zeile(
            chatAnfragen, onClick = {
                anfragenDialogOeffnen(anfragenDialog)
            }, symbol = R.drawable.ic_eltern,
            beschreibung = stringResource(R.string.chat_anfragen_unter), innen = INNEN,
        )
    }
}

@Composable
private fun ElternBlock(
    sitzung: Sitzung, kurz: FallKurz,
    onZiel: (Int, String) -> Unit,
) {
    // Without parent data for the case there is no block at all.
    val e = kurz.eltern ?: return
    val titelEltern = stringResource(R.string.eltern_titel)
    // Blank child text becomes null, so listOfNotNull drops it and the heading is the title alone
    // rather than the title plus a stray comma.
    val kinder = kurz.kinder.trim().ifEmpty { null }
    val ueberschrift = listOfNotNull(titelEltern, kinder).joinToString(", ")
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Two separate dialog states: one for the question before the request and one for the message
    // after it.
    val anfragenDialog = remember { mutableStateOf(false) }
    val meldung = remember { mutableStateOf<String?>(null) }

    // The question is drawn whenever its flag is true. Dismissing it only closes it and sends
    // nothing.
    if (anfragenDialog.value) {
        AlertDialog(
            onDismissRequest = { anfragenDialogSchliessen(anfragenDialog) },
            title = { Text(stringResource(R.string.chat_anfragen_frage)) },
            text = { Text(stringResource(R.string.chat_anfragen_text)) },
            confirmButton = { elternBestaetigenButton(scope, sitzung, kurz, anfragenDialog, meldung) },
            dismissButton = { elternSchliessenButton(anfragenDialog) },
        )
    }
    // The message dialog shows while meldung holds text. Dismissing it and its OK button both set
    // it back to null.
    meldung.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { elternTextLeeren(meldung) },
            title = null,
            text = { elternText(msg) },
            confirmButton = { elternTextLoeschenButton(meldung) },
        )
    }

    // Elternregeln maps status and level to one summary kind, and each kind has its own line.
    // LiestMit and Ruht use the moderator name and the waited-for name when these are not blank.
    val ueberschriftZeile: String = when (Elternregeln.kurz(e.status, e.stufe)) {
        Elternregeln.Kurz.NiemandLiestMit -> stringResource(R.string.eltern_kurz_niemand)
        Elternregeln.Kurz.WartetAufAnderen -> stringResource(R.string.eltern_kurz_wartet)
        Elternregeln.Kurz.NurLesen -> stringResource(R.string.eltern_kurz_nur_lesen)
        Elternregeln.Kurz.LiestMit -> if (e.moderator.isNotBlank())
            stringResource(R.string.mod_kurz_liest_mit, e.moderator)
        else stringResource(R.string.eltern_kurz_liest_mit)
        Elternregeln.Kurz.NurUeberFachkraft -> stringResource(R.string.eltern_kurz_nur_ueber)
        Elternregeln.Kurz.ZustimmungFehlt -> stringResource(R.string.eltern_kurz_zustimmung)
        Elternregeln.Kurz.LiestZuerst -> stringResource(R.string.eltern_kurz_liest_zuerst)
        Elternregeln.Kurz.Ruht -> if (e.wartetAuf.isNotBlank())
            stringResource(R.string.mod_kurz_wartet, e.wartetAuf)
        else stringResource(R.string.mod_kurz_ruht)
        // When there is no summary, the composable returns early. The block appears only if a link
        // or a request path exists, and then it holds just those paths with no chat row.
        null -> {
            // Ohne Kurzbild nur Link und Anfrage anbieten, sonst nichts zeigen
            if (!e.link && !e.anfrage) return
            Block(titelEltern, kinder, ueberschrift, Startregeln.ton(kurz)) {
                elternWegeInhalt(e, sitzung, context, anfragenDialog)
            }
            return
        }
    }

    // The count of new messages is nullable; null means no count pill and nothing added to the
    // spoken text.
    val neu = Elternregeln.neuZahl(e)
    val chattitel = stringResource(R.string.chat)
    // Here the summary line becomes the row's description, and the full heading becomes its spoken
    // part.
    Block(titelEltern, kinder, ueberschrift, Startregeln.ton(kurz)) {
        elternBlockInhalt(chattitel, onZiel, kurz, ueberschriftZeile, neu, ueberschrift, e, sitzung, context, anfragenDialog)
    }
}

/** Öffnet die Frage, ob der Eltern-Chat angefragt werden soll. */
fun anfragenDialogOeffnen(anfragenDialog: MutableState<Boolean>) {
    setElternDialogVisible(anfragenDialog, true)
}

/** Schließt die Frage nach dem Eltern-Chat. */
fun anfragenDialogSchliessen(anfragenDialog: MutableState<Boolean>) {
    setElternDialogVisible(anfragenDialog, false)
}

/**
 * Ja-Knopf der Frage: schließt sie und stellt die Anfrage in [scope].
 */
@Composable
fun elternBestaetigenButton(
    scope: CoroutineScope,
    sitzung: Sitzung,
    kurz: FallKurz,
    anfragenDialog: MutableState<Boolean>,
    textState: MutableState<String?>,
) {
    // The lambda is rebuilt only when scope, sitzung or kurz change. Otherwise it keeps the
    // anfragenDialog and textState it first captured.
    val onClick: () -> Unit =
        remember(scope, sitzung, kurz) {
            {
                // The question closes at the click itself, before the launched confirmation runs,
                // not after it finishes.
                setElternDialogVisible(anfragenDialog, false)
                // The confirmation runs as a new coroutine in the given scope, built by
                // elternBestaetigenAktion, so the click handler returns at once.
                scope.launch(block = elternBestaetigenAktion(sitzung, kurz, textState))
            }
        }
    // The return only passes on the Unit result of TextButton.
    return TextButton(
        onClick = onClick,
        content = { Text(stringResource(R.string.chat_anfragen_ja)) },
    )
}

/** Schließt die Frage, ohne anzufragen. */
@Composable
fun elternSchliessenButton(anfragenDialog: MutableState<Boolean>) {
    // Without keys, the lambda is created once and keeps the first anfragenDialog state it saw.
    val onClick = remember { { setElternDialogVisible(anfragenDialog, false) } }
    // Cancel only hides the question; no request is sent.
    return TextButton(onClick = onClick, content = { Text(stringResource(R.string.eltern_abbrechen)) })
}

/** Schließt die Meldung zur Anfrage. */
fun elternTextLeeren(textState: MutableState<String?>) {
    // Setting null hides the message dialog, whose visibility depends on this state being
    // non-null.
    textState.value = null
}

/** Zeigt die Meldung zur Anfrage. */
@Composable
fun elternText(text: String) {
    // The message is shown as plain text with no extra styling.
    Text(text)
}

/** Knopf, der die Meldung zur Anfrage schließt. */
@Composable
fun elternTextLoeschenButton(textState: MutableState<String?>) {
    // This is remembered without keys, so the lambda keeps the first textState it received.
    val onClick = remember { { textState.value = null } }
    return TextButton(onClick = onClick) { Text(stringResource(R.string.ok)) }
}

/** Inhalt des Elternblocks ohne Kurzbild: nur die Wege. */
@Composable
fun elternWegeInhalt(
    kurz: ElternKurz,
    sitzung: Sitzung,
    context: Context,
    anfragenDialog: MutableState<Boolean>,
) {
    // erklaert = true tells ElternBlockWege that no row sits above, so the first path gets no
    // divider.
    ElternBlockWege(kurz, sitzung, context, anfragenDialog, true)
}

/**
 * Inhalt des Elternblocks: eine Zeile, die zum Elternziel des Falls führt, darunter die Wege.
 * Die Inhaltsbeschreibung fasst Titel, Ansage, Untertitel und die Zahl neuer Nachrichten zusammen.
 */
@Composable
fun elternBlockInhalt(
    titel: String,
    onAufmachen: (Int, String) -> Unit,
    fall: FallKurz,
    unter: String,
    unreadEltern: Int?,
    ansage: String,
    kurz: ElternKurz,
    sitzung: Sitzung,
    context: Context,
    anfragenDialog: MutableState<Boolean>,
) {
    // The row always opens the "eltern" route for this case. The lambda is rebuilt only when the
    // callback or the case changes.
    val onClick = remember(onAufmachen, fall) { { onAufmachen(fall.id, "eltern") } }
    // The count pill is drawn only when a count exists.
    val zahl: (@Composable () -> Unit)? = if (unreadEltern != null) { { Zahlpille(unreadEltern) } } else null
    // The spoken text joins title, heading, status line and, if present, the plural count text,
    // separated by commas. Callers pass the status line as unter and the full heading as ansage.
    Zeile(titel, onClick, symbol = R.drawable.ic_eltern, beschreibung = unter, mitStatus = zahl, ansage = listOfNotNull(titel, ansage, unter, unreadEltern?.let { n -> pluralStringResource(R.plurals.nachrichten_neu, n, n) }).joinToString(", "), innen = INNEN)
    // erklaert = false because the chat row above needs a divider before the first path.
    ElternBlockWege(kurz, sitzung, context, anfragenDialog, false)
}

@Composable
private fun FallBlock(
    kurz: FallKurz,
    onAufmachen: (Int, String) -> Unit,
) {
    // The header comes from Startregeln, with the untitled wording as fallback, and gives title,
    // subtitle and spoken text together.
    val kopf = Startregeln.kopf(kurz, stringResource(R.string.block_ohne_namen))
    // The header colour follows the case type through Startregeln.ton.
    Block(kopf.titel, kopf.unter, kopf.ansage, Startregeln.ton(kurz)) {
        fallBlockContent(kurz, kopf, onAufmachen)
    }
}

/**
 * This wraps elternAnfragen as a suspend block so launch can run it in the caller's scope.
 */
private fun elternBestaetigenAktion(
    sitzung: Sitzung,
    kurz: FallKurz,
    textState: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = { elternAnfragen(sitzung, kurz, textState) }

@Composable
private fun fallBlockContent(kurz: FallKurz, kopf: Startregeln.Kopf, wohin: (Int, String) -> Unit) {
    val termine = stringResource(R.string.termine)
    // The feedback marker on the appointments row appears only when Startregeln.mitMarke allows
    // it.
    val rueckmeldung = Startregeln.mitMarke(kurz)
    val rueckTitel = if (rueckmeldung) stringResource(R.string.rueckmeldung_titel) else null
    val naechsterTitel = stringResource(R.string.naechster_titel)
    // The no-appointment wording is used as the description when no next appointment exists, and
    // it is also passed into the spoken text.
    val keinTermin = stringResource(R.string.faelle_kein_termin)

    // The description reads as the next-appointment label and the short appointment text, or as
    // the no-appointment wording.
    Zeile(
        titel = termine,
        onClick = { wohin(kurz.id, "termine") },
        symbol = R.drawable.ic_termine,
        beschreibung = kurz.naechster?.let { "$naechsterTitel: ${Startregeln.terminKurz(it)}" }
            ?: keinTermin,
        marke = rueckTitel,
        ansage = Startregeln.termineAnsage(
            termine, kopf, naechsterTitel, keinTermin, kurz.naechster, rueckTitel
        ),
        innen = INNEN
    )
    // A divider separates the appointments row from the chat row.
    Linie()
    val chat = stringResource(R.string.chat)
    // A null count hides the pill and leaves the plural text out of the spoken text.
    val neu = Startregeln.chatZahl(kurz)
    // The chat row always shows and opens the "chat" route for this case.
    Zeile(
        titel = chat,
        onClick = { wohin(kurz.id, "chat") },
        symbol = R.drawable.ic_nachrichten,
        mitStatus = neu?.let {
            {
                Zahlpille(it)
            }
        },
        ansage = listOfNotNull(
            chat,
            kopf.ansage,
            neu?.let { pluralStringResource(R.plurals.nachrichten_neu, it, it) }
        ).joinToString(", "),
        innen = INNEN
    )
    // The reports row appears only when Startregeln.mitBerichten allows it. It always shows the
    // count as quiet text, and a draft note when berichteVorab is set.
    if (Startregeln.mitBerichten(kurz)) {
        Linie()
        val berichte = stringResource(R.string.berichte)
        val entwurf = if (kurz.berichteVorab) stringResource(R.string.bericht_entwurf) else null
        Zeile(
            titel = berichte,
            onClick = { wohin(kurz.id, "berichte") },
            symbol = R.drawable.ic_datei,
            beschreibung = entwurf,
            mitStatus = {
                Text("${kurz.berichte}", style = MaterialTheme.typography.bodyMedium, color = tinteLeise)
            },
            ansage = listOfNotNull(berichte, kopf.ansage, "${kurz.berichte}", entwurf)
                .joinToString(", "),
            innen = INNEN
        )
    }
}

/** Lists the cases of the current start so one can be picked for entering availability. */
@Composable
private fun ZeitWahlSeite(sitzung: Sitzung, onFall: (Int) -> Unit, onZurueck: () -> Unit) {
    // The system back gesture does the same as the back button.
    BackHandler(onBack = onZurueck)

    val start = sitzung.start
    // Without start data the list is empty, and the card is drawn without rows.
    val faelle = start?.faelle ?: emptyList()

    Seite(traeger = sitzung.traeger) {
        ZurueckKnopf(onZurueck)
        Seitentitel(stringResource(R.string.verfuegbarkeit))
        Satz(stringResource(R.string.zeit_wahl_satz), farbe = tinte)

        ZeilenKarte {
            // Each row except the first gets a divider above it.
            faelle.forEachIndexed { rang, kurz ->
                if (rang > 0) Linie()
                val kopf = Startregeln.kopf(kurz, stringResource(R.string.block_ohne_namen))
                // Tapping a row passes the case id up. Hauptblatt then opens the "zeit" page for
                // that case.
                Zeile(
                    titel = kopf.titel,
                    onClick = { onFall(kurz.id) },
                    beschreibung = kopf.unter,
                    ansage = kopf.ansage,
                    innen = INNEN
                )
            }
        }
    }
}

@Composable
private fun TermineSeite(sitzung: Sitzung, id: Int, onZurueck: () -> Unit) {
    // One scope serves reloads, the cancel sheet's refresh and the sending of reschedule answers.
    val scope = rememberCoroutineScope()
    // Der Termin, dessen Blatt gerade offen ist.
    var offenerTermin by remember { mutableStateOf<Termin?>(null) }
    // Welcher Termin gerade abgesagt wird.
    var absage by remember { mutableStateOf<Termin?>(null) }
    // This state holds the token of the answer in flight, or null. It is passed as a state object
    // so umplanungAntworten can change it.
    val sendetZustand = remember { mutableStateOf<String?>(null) }
    var sendet by sendetZustand
    // The result of the last answer is shown above the list until it is replaced.
    val ergebnisZustand = remember { mutableStateOf<Ergebnis?>(null) }
    val ergebnis by ergebnisZustand
    // Kehrt die Verbindung wieder, lädt die Seite das Fallblatt neu.
    val da = sitzung.wiederDa
    // The effect is keyed on the case and on wiederDa, so switching cases or a returning
    // connection reloads the sheet.
    LaunchedEffect(id, da) { sitzung.fallLaden(id) }
    BackHandler(onBack = onZurueck)

    // A loaded sheet is used only if its id matches the requested case or is 0. Otherwise blatt is
    // null and the list shows loading or an error.
    val blatt = sitzung.fall?.takeIf { it.kopf.id == id || it.kopf.id == 0 }
    // Die Nummer aus dem Fallblatt geht vor, sonst die der Sitzung.
    val vorschlag = blatt?.traegerTelefon?.takeIf { it.isNotBlank() } ?: sitzung.traegerTelefon
    // The start entry supplies the header. If the case is not in the start list, kopf is null and
    // the list falls back to the sheet's own title.
    val block = sitzung.start?.faelle?.firstOrNull { it.id == id }
    val kopf: Startregeln.Kopf? = block?.let {
        Startregeln.kopf(it, stringResource(R.string.block_ohne_namen))
    }
    // This is remembered without keys. Only "absage" with an appointment opens the cancel sheet;
    // any other value does nothing.
    val gemeldet: (String, Termin?) -> Unit = remember {
        { z, termin ->
            if (z == "absage" && termin != null) absage = termin
        }
    }
    // Nur eine Antwort zur Zeit: solange eine unterwegs ist, werden weitere verworfen.
    val antworten: (String, Boolean) -> Unit = remember(scope, sitzung, id) {
        { token, z ->
            if (sendet == null) {
                // The token is stored before the coroutine starts, so a second tap in the same
                // frame already finds sendet set and is dropped.
                sendet = token
                scope.launch {
                    // umplanungAntworten receives both state objects to report the result and the
                    // sending state.
                    umplanungAntworten(sitzung, id, token, z, ergebnisZustand, sendetZustand)
                }
            }
        }
    }

    // No scroll state is passed here, unlike the start page.
    Seite(sitzung.traeger) {
        TermineListe(
            sitzung = sitzung,
            blatt = blatt,
            kopf = kopf,
            ergebnis = ergebnis,
            sendet = sendet,
            onZurueck = onZurueck,
            onNeuLaden = { scope.launch { sitzung.fallLaden(id) } },
            onOeffnen = { offenerTermin = it },
            onMelden = gemeldet,
            onAntworten = antworten,
        )
    }

    // Closing the sheet clears the open appointment. A reported action first closes this sheet and
    // then hands the action to gemeldet, so the cancel sheet takes its place.
    offenerTermin?.let { termin ->
        TerminBlatt(
            sitzung,
            blatt?.kopf?.titel.orEmpty(),
            termin,
            remember { { offenerTermin = null } },
            remember(termin) {
                { z: String ->
                    offenerTermin = null
                    // termin is the appointment this lambda was remembered for, not whatever
                    // offenerTermin holds later.
                    gemeldet(z, termin)
                }
            },
        )
    }

    // The cancel sheet receives the suggested phone number, a reload of this case and a callback
    // that closes it.
    absage?.let { termin ->
        AbsageBlatt(
            sitzung,
            id,
            vorschlag,
            termin,
            remember(scope, sitzung, id) { { scope.launch { sitzung.fallLaden(id) } } },
            remember { { absage = null } },
        )
    }
}

@Composable
private fun TermineListe(
    sitzung: Sitzung,
    blatt: FallBlatt?,
    kopf: Startregeln.Kopf?,
    ergebnis: Ergebnis?,
    sendet: String?,
    onZurueck: () -> Unit,
    onNeuLaden: () -> Unit,
    onOeffnen: (Termin) -> Unit,
    onMelden: (String, Termin?) -> Unit,
    onAntworten: (String, Boolean) -> Unit,
) {
    // The back button is always shown, even while loading.
    ZurueckKnopf(onZurueck)
    // The title prefers the start-list header and falls back to the sheet's title, which may be
    // empty.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = kopf?.titel ?: blatt?.kopf?.titel.orEmpty(),
            style = MaterialTheme.typography.titleLarge,
            color = tinte,
            modifier = Modifier.semantics { heading() },
        )
        (kopf?.unter)?.let {
            // The subtitle appears only when the start-list header has one.
            Text(it, style = MaterialTheme.typography.bodyMedium, color = tinteLeise)
        }
    }

    // Without a matching sheet, only loading or the retry screen appears under the title, and the
    // function returns.
    if (blatt == null) {
        val fehler = sitzung.ladeFehler
        // A spinner shows while loading and also before any error is known. The retry screen
        // appears only once loading has stopped with an error, and it reloads the case.
        if (sitzung.laedt || fehler == null) {
            Laedt()
        } else {
            KeineVerbindung(
                fehler,
                onNeuLaden,
            )
        }
        return
    }

    // When a held stand exists, a quiet line shows how old it is.
    sitzung.fallStand?.let { StandZeile(it) }

    // Ohne älteren Stand erscheint der Ladefehler hier; liegt einer vor, steht die Zeile oben schon.
    if (sitzung.fallStand == null && sitzung.ladeFehler != null && !sitzung.laedt) {
        // Without a held stand, a loading error is shown here, once loading has stopped.
        Meldung(fehlerSatz(sitzung.ladeFehler))
    }

    // A failed answer uses the offline wording provided here for network failures.
    ergebnis?.let { e ->
        if (e.ok) Bestaetigung(e.satz)
        else Meldung(handlungsFehler(e, R.string.umplanung_ohne_netz))
    }

    // The hint area with the reschedule entries appears only when the sheet has reschedules.
    if (blatt.umplanungen.isNotEmpty()) {
        Hinweisflaeche(stringResource(R.string.rueckmeldung_titel)) {
            UmplanungHinweise(blatt, onAntworten, sendet)
        }
    }

    val naechster = blatt.naechster
    // Without a next appointment, the empty state takes the place of its card.
    if (naechster == null) {
        Leerzustand(stringResource(R.string.leer_keine_termine))
    } else {
        NaechsterTermin(sitzung, blatt, naechster, onMelden)
    }

    val weitere = blatt.weitere
    // The section is skipped only when there is neither a next appointment nor later ones.
    // Example: a next appointment with no later ones gives the heading plus the nothing-after-next
    // message.
    if (weitere.isNotEmpty() || naechster != null) {
        Abschnitt(stringResource(R.string.weitere_titel))
        if (weitere.isEmpty()) {
            Leerzustand(stringResource(R.string.leer_nach_naechstem))
        } else {
            Column(verticalArrangement = Arrangement.Top) {
                // A divider goes above each row except the first.
                weitere.forEachIndexed { index, termin ->
                    if (index > 0) {
                        HorizontalDivider(color = trennlinie)
                    }
                    // Vorschläge sind nicht antippbar.
                    TerminZeile(
                        termin,
                        if (termin.istVorschlag) {
                            // A null click turns the row into a non-tappable entry without the
                            // arrow.
                            null
                        } else {
                            // The click lambda is remembered per appointment, so each row keeps a
                            // stable lambda object.
                            remember(termin) { { onOeffnen(termin) } }
                        },
                    )
                }
            }
        }
    }

    // Earlier appointments are listed only when there is no held stand.
    if (sitzung.fallStand == null) {
        Fruehere(blatt)
    }
}

/**
 * Zeigt jede Umplanung des Falls mit bisherigem und neuem Termin und Knöpfen zum
 * Annehmen oder Ablehnen. Solange eine Antwort gesendet wird, sind die Knöpfe gesperrt.
 */
@Composable
private fun ColumnScope.UmplanungHinweise(
    blatt: FallBlatt,
    onVorschlag: (String, Boolean) -> Unit,
    offenesToken: String?,
) {
    // Every reschedule gets its own block of sentence, old date, new date and buttons.
    blatt.umplanungen.forEach { umplanung ->
        Satz(stringResource(R.string.umplanung_satz), farbe = tinte)
        // Der bisherige Termin wird durchgestrichen gezeigt.
        val altGestrichen = buildAnnotatedString {
            // The resource is formatted with an empty argument and trimmed, which leaves only its
            // lead-in text. The old label is appended separately, so only the label is struck
            // through.
            append(stringResource(R.string.umplanung_bisher, "").trimEnd())
            append(" ")
            withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                append(umplanung.altLabel)
            }
        }
        Text(
            text = altGestrichen,
            style = MaterialTheme.typography.bodyMedium,
            color = tinteLeise,
        )
        // The new date is shown in semi-bold.
        Text(
            text = stringResource(R.string.umplanung_neu, umplanung.neuLabel),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.SemiBold,
            ),
            color = tinte,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Any answer in flight disables the buttons of every reschedule entry, not only the
            // one being sent.
            val antwortUnterwegs = offenesToken != null
            // true accepts the proposal and false declines it. Both pass this entry's token.
            Hauptknopf(
                text = stringResource(R.string.passt),
                onClick = { onVorschlag(umplanung.token, true) },
                modifier = Modifier.weight(1f),
                aktiv = !antwortUnterwegs,
            )
            Zweitknopf(
                text = stringResource(R.string.passt_nicht),
                onClick = { onVorschlag(umplanung.token, false) },
                modifier = Modifier.weight(1f),
                aktiv = !antwortUnterwegs,
            )
        }
        // The sending note appears only under the entry whose token is in flight.
        if (offenesToken == umplanung.token) {
            Satz(stringResource(R.string.wird_gesendet), farbe = tinte, fett = true)
        }
    }
}

private fun selectTermin(t: Termin, selectedTermin: MutableState<Termin?>) {
    selectedTermin.value = t
}

private fun clearSelectedTermin(selectedTermin: MutableState<Termin?>) {
    selectedTermin.value = null
}

private fun confirmTermin(
    onSitzungDurchlaufen: (String, Termin) -> Unit,
    t: Termin,
    selectedTermin: MutableState<Termin?>,
    fallToken: String,
) {
    selectedTermin.value = null
    onSitzungDurchlaufen(fallToken, t)
}

private fun clearEditTermin(editTermin: MutableState<Termin?>) {
    editTermin.value = null
}

private fun startSitzungCoroutine(
    scope: CoroutineScope,
    sitzung: Sitzung,
    fallId: Int,
) {
    scope.launch { neuLadenFall(sitzung, fallId) }
}

/** Karte mit dem nächsten Termin; Abweichungen werden am Rand der Karte markiert. */
@Composable
private fun NaechsterTermin(
    sitzung: Sitzung,
    blatt: FallBlatt,
    t: Termin,
    onSitzungDurchlaufen: (String, Termin) -> Unit,
) {
    // The warning edge is added only when the appointment has deviations.
    val modifier = Modifier.abweichungsKante(t)
    Kasten(modifier = modifier) {
        // The content runs in the card's column scope.
        NaechsterTerminInhalt(t, sitzung, blatt, onSitzungDurchlaufen)
    }
}

/**
 * Inhalt des Kastens für den nächsten Termin: die Angaben zum Termin als
 * eine vorgelesene Einheit, darunter die Knöpfe.
 */
@Composable
internal fun ColumnScope.NaechsterTerminInhalt(
    termin: Termin,
    sitzung: Sitzung,
    fall: FallBlatt,
    aktion: (String, Termin) -> Unit,
) {
    // mergeDescendants joins the texts into one focus stop, and its contentDescription is the
    // appointment's ready-made spoken text.
    Column(
        Modifier.semantics(mergeDescendants = true) {
            naechsterTerminBeschreibung(termin)
        },
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The label above the date shows that this is the next appointment.
        Text(
            stringResource(R.string.naechster_titel),
            color = tinteLeise,
            style = MaterialTheme.typography.labelMedium,
        )

        Text(
            termin.tagZeile,
            color = tinte,
            style = MaterialTheme.typography.headlineSmall,
        )
        // Example: time 10:00 with a blank type gives "10:00". With both present they are joined
        // by a middle dot.
        Text(
            // Zeit und Art, leere Angaben fallen weg.
            listOf(termin.zeit, termin.art).filter { it.isNotBlank() }.joinToString(" · "),
            color = tinte,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The place line is left out when no place is given.
        if (termin.ort.isNotBlank()) {
            Text(
                stringResource(R.string.ort, termin.ort),
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The markers are part of the merged unit. Their text is still covered by the spoken text
        // set above.
        Marken(termin)
    }

    // The buttons sit outside the merged column, so each stays focusable on its own.
    TerminKnoepfe(sitzung, fall.kopf.titel, termin, aktion)
}

/**
 * Die Knöpfe unter dem Termin.
 */
@Composable
private fun TerminKnoepfe(
    sitzung: Sitzung,
    fallName: String,
    termin: Termin,
    aktion: (String, Termin) -> Unit,
) {
    // The context is needed to start the calendar activity.
    val context = LocalContext.current

    // The hint flag is set again on every calendar click. It stays until the next click. If the
    // appointment can neither be cancelled nor added to the calendar, the function returns before
    // the row is drawn.
    var kalenderFehlt by remember { mutableStateOf(false) }

    // FlowRow: passen die Knöpfe nicht nebeneinander, bricht der zweite in
    // die nächste Zeile um.
    if (!termin.absagbar && !termin.kalender) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The cancel button reports "absage" with this appointment through aktion.
        if (termin.absagbar) {
            Zweitknopf(
                stringResource(R.string.ich_kann_nicht),
                { aktion("absage", termin) },
            )
        }
        // The calendar button also needs both ISO fields, because inDenKalender builds the event
        // times from them.
        if (termin.kalender && termin.isoDatum.isNotBlank() && termin.isoStart.isNotBlank()) {
            Zweitknopf(
                stringResource(R.string.in_den_kalender),
                {
                    // inDenKalender returns false when a date or time fails to parse or no
                    // calendar app exists, and that turns the hint on.
                    kalenderFehlt = !inDenKalender(context, termin, sitzung.traeger)
                },
                icon = R.drawable.ic_termine,
            )
        }
    }

    // Hinweis, wenn der Eintrag in den Kalender nicht gelungen ist.
    if (kalenderFehlt) {
        // The hint is bold so it stands out below the buttons.
        Satz(
            stringResource(R.string.kalender_fehlt),
            farbe = tinte,
            fett = true,
        )
    }
}

/**
 * Farbige Kante links am Termin, sobald er Abweichungen hat.
 */
private fun Modifier.abweichungsKante(t: Termin): Modifier =
    if (t.abweichungen.isEmpty()) this else this.then(Modifier.warnKante())

/**
 * The background fills the whole area in the warning colour with left-side rounded corners. The 3
 * dp start padding insets the content, so the colour shows along the left edge.
 */
private fun Modifier.warnKante(): Modifier =
    this.then(
        Modifier
            .background(warnen, RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp))
            .padding(start = 3.dp)
    )

/**
 * Vorlesetext für den ganzen Block des nächsten Termins.
 */
private fun SemanticsPropertyReceiver.naechsterTerminBeschreibung(termin: Termin) {
    // The merged block is read out as this one text.
    contentDescription = termin.ansage
}

@Composable
private fun Marken(termin: Termin) {
    // Each marker is a text with a colour key. At most one comes from the first when: a suggestion
    // marker takes priority over the status, and a status that is blank or equals "Geplant" in any
    // case is hidden. Then one marker is added per deviation. Example: status "geplant" with two
    // deviations gives two markers.
    val marken = buildList<Pair<String, String>> {
        when {
            termin.istVorschlag ->
                add(stringResource(R.string.marke_vorschlag) to "vorschlag")
            termin.statusLabel.isNotBlank() &&
                !termin.statusLabel.equals("Geplant", ignoreCase = true) ->
                add(termin.statusLabel to termin.statusFarbe)
        }
        termin.abweichungen.forEach { add(it to "abweichung") }
    }
    // With no markers the FlowRow is skipped entirely.
    if (marken.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The second value of each pair is a colour key for Marke: "vorschlag", the appointment's
        // status colour or "abweichung".
        marken.forEach { (text, farbe) -> Marke(text, farbe) }
    }
}

@Composable
private fun TerminZeile(termin: Termin, onClick: (() -> Unit)?) {
    // Suggestions are drawn in the quiet colour.
    val farbe = if (termin.istVorschlag) tinteLeise else tinte
    // IntrinsicSize.Min makes the row as tall as its content, so the 3 dp bar can fill that
    // height. The 48 dp minimum keeps a usable touch target. The row is clickable and announced as
    // a button only when onClick exists.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min)
            .heightIn(min = 48.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .semantics(mergeDescendants = true) {
                contentDescription = termin.ansage
                if (onClick != null) role = Role.Button
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar takes the warning colour when the appointment has deviations and is transparent
        // otherwise, so the text keeps the same position either way.
        Box(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(if (termin.abweichungen.isNotEmpty()) warnen else Color.Transparent),
        )
        // A fixed 10 dp gap separates the bar from the text.
        Spacer(Modifier.width(10.dp))
        // The text column takes the remaining width, so the arrow stays at the end.
        Column(
            Modifier.weight(1f).padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The date line uses the colour chosen above, so suggestions look faded.
            Text(termin.tagZeile, style = MaterialTheme.typography.titleSmall, color = farbe)
            // The time and type line follows the same blank-dropping rule as the next-appointment
            // card.
            Text(
                listOf(termin.zeit, termin.art).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
                color = tinteLeise,
            )
            // Markers go below the time line.
            Marken(termin)
        }
        // The arrow appears only on tappable rows.
        if (onClick != null) {
            Text(
                stringResource(R.string.weiter_zeichen),
                Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.titleLarge,
                color = tinteLeise,
            )
        }
    }
}

// The composable Fruehere draws the section of earlier appointments with its expandable header.
@Composable
private fun Fruehere(blatt: FallBlatt) {
    // The open state is saveable, so it survives recreation.
    var offen by rememberSaveable { mutableStateOf(false) }
    // The count includes the earlier appointments not sent in the list. Example: 5 listed and 12
    // more gives a title with 17.
    val anzahl = blatt.fruehere.size + blatt.weitereFruehere
    // The title is formatted with the total count from the line above.
    val titel = stringResource(R.string.fruehere, anzahl)
    // The open or closed state is read out through stateDescription on the merged button.
    val zustand = stringResource(if (offen) R.string.fruehere_auf else R.string.fruehere_zu)
    Column {
        // The whole header row toggles the list, has a 48 dp minimum height, and is read as one
        // button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable { offen = !offen }
                .semantics(mergeDescendants = true) {
                    // The Button role tells screen readers the header can be activated.
                    role = Role.Button
                    stateDescription = zustand
                }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes all free width, so the arrow sits at the end.
            Text(
                titel,
                color = tinte,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
            // The arrow points up when open and down when closed.
            Text(
                if (offen) "▴" else "▾",
                color = tinteLeise,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The list is drawn only while open.
        if (offen) {
            // The empty message appears only when nothing is listed. The count of further entries
            // can still appear below it.
            if (blatt.fruehere.isEmpty()) {
                Leerzustand(stringResource(R.string.leer_fruehere))
            }
            // Rows here get no click handler, so earlier appointments cannot be opened.
            blatt.fruehere.forEachIndexed { i, t ->
                if (i > 0) HorizontalDivider(color = trennlinie)
                // A null onClick means the row has no click handler and no arrow.
                TerminZeile(t, null)
            }
            // The sentence with the number of unlisted earlier appointments appears only when that
            // number is positive.
            if (blatt.weitereFruehere > 0) {
                Satz(
                    stringResource(R.string.fruehere_weitere, blatt.weitereFruehere),
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun SperreSchalter(sitzung: Sitzung) {
    // The current value is read once per composition, and both the click handler and the switch
    // use it.
    val an = sitzung.sperreAn
    // Turning the lock off goes through sitzung.sperreAusschalten(), while turning it on writes
    // sperreAn directly.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable { if (an) sitzung.sperreAusschalten() else sitzung.sperreAn = true }
            .semantics(mergeDescendants = true) {
                // The merged row is announced as a switch with its on or off state.
                role = Role.Switch
                toggleableState = ToggleableState(an)
            }
            .padding(horizontal = INNEN, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the remaining width, so the switch sits at the end.
        Text(stringResource(R.string.sperre_schalter), modifier = Modifier.weight(1f), color = tinte, style = MaterialTheme.typography.bodyLarge)
        // The switch only shows the state, and the row handles the click.
        Switch(
            checked = an, onCheckedChange = null, // Klick regiert die ganze Zeile
            colors = SwitchDefaults.colors(checkedTrackColor = famBlau, uncheckedThumbColor = tinteLeise, uncheckedBorderColor = tinteLeise),
        )
    }
}

/** Leiser Hinweistext zum Notruf. */
@Composable
fun Notruf() {
    // The emergency note is quiet text with spacing above and below.
    Text(
        stringResource(R.string.notruf),
        modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
        color = tinteLeise,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Bottom-Sheet zu einem Termin. */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun TerminBlatt(sitzung: Sitzung, falltitel: String, termin: Termin, onZu: () -> Unit, onZiel: (String) -> Unit) {
    // The sheet opens fully, with no half-open step and no drag handle. Dismissing it calls onZu.
    ModalBottomSheet(
        onDismissRequest = onZu,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        containerColor = karte,
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        // The content runs in the sheet's column scope.
        terminBlattInhalt(termin, sitzung, falltitel, onZiel, onZu)
    }
}

// Content of the termin bottom sheet: the title, the time and kind line,
// the location, the markers, and the action buttons.
@Composable
private fun ColumnScope.terminBlattInhalt(
    termin: Termin, sitzung: Sitzung, falltitel: String,
    onZiel: (String) -> Unit, onZu: () -> Unit,
) {
    // The content scrolls when it is taller than the sheet, and it keeps clear of the navigation
    // bar.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Header block, read out as a single announcement
        Column(
            Modifier.semantics(mergeDescendants = true) { contentDescription = termin.ansage },
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The date is marked as a heading inside the merged block, whose spoken text is the
            // appointment's ready-made one.
            Text(
                termin.tagZeile, color = tinte, style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.semantics { heading() })

            // Time and kind on one line, blank parts left out
            Text(
                listOf(termin.zeit, termin.art)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = tinte, style = MaterialTheme.typography.bodyLarge
            )
            // The place line appears only when a place is given.
            if (termin.ort.isNotBlank()) {
                Text(
                    stringResource(R.string.ort, termin.ort), color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Markers close the header block.
            Marken(termin)
        }

        // The callback's second value is dropped; only the first string is passed on to
        // onZiel.
        TerminKnoepfe(sitzung, falltitel, termin) { z, _ -> onZiel(z) }

        // The back button only closes the sheet and has a 48 dp minimum height.
        TextButton(onZu, Modifier.heightIn(min = 48.dp)) {
            Text(stringResource(R.string.zurueck), color = famBlauGedrueckt)
        }
    }
}

@Composable
private fun SofortZurueck(onZurueck: () -> Unit) {
    // The Unit key makes this run once after the page enters composition, so navigation state is
    // never written during composition itself.
    LaunchedEffect(Unit) { onZurueck() }
}

@Composable
private fun ErlaubnisErbitten(sitzung: Sitzung, frisch: Boolean) {
    // Berechtigung für Mitteilungen ab Android 13. Gefragt wird nur, wenn sie noch nicht erteilt
    // und in dieser Sitzung noch nicht erfragt wurde.
    if (Build.VERSION.SDK_INT < 33) return
    // The context is used to check whether notifications are already allowed.
    val kontext = LocalContext.current
    // The starting value is computed once. Later changes to frisch or to the permission do not
    // reopen the dialog during this composition.
    var anfrageOffen by remember {
        mutableStateOf(
            frisch && !sitzung.erlaubnisGefragt &&
                !Hinweise.erlaubt(kontext),
        )
    }
    // The permission result is ignored. Either way, the dialog is not shown again in this session.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // Dismissing, confirming and postponing all close the dialog and set erlaubnisGefragt. Only
    // confirming starts the system permission request.
    if (anfrageOffen) {
        // The explanation text differs for sessions without a service agency, and is chosen by
        // ohneFachstelle from the start data.
        AlertDialog(
            onDismissRequest = { anfrageOffen = false; sitzung.erlaubnisGefragt = true },
            confirmButton = {
                TextButton(
                    onClick = {
                        anfrageOffen = false
                        sitzung.erlaubnisGefragt = true
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.erlaubnis_ja), color = famBlauGedrueckt) }
            },
            dismissButton = {
                TextButton(
                    onClick = { anfrageOffen = false; sitzung.erlaubnisGefragt = true },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.erlaubnis_spaeter), color = tinte) }
            },
            title = { Text(stringResource(R.string.erlaubnis_titel)) },
            text = {
                Text(
                    stringResource(
                        if (sitzung.start?.ohneFachstelle == true) R.string.erlaubnis_text_ohne
                        else R.string.erlaubnis_text
                    )
                )
            },
            containerColor = karte,
        )
    }
}

// Legt einen Termin als Ereignis im Geräte‑Kalender an. Zurück: ob der Kalender geöffnet werden
// konnte.
private fun inDenKalender(kontext: Context, termin: Termin, traeger: String): Boolean {
    // Each ISO field is parsed on its own, and any parse failure returns false before an intent is
    // built.
    val tag = runCatching { java.time.LocalDate.parse(termin.isoDatum) }.getOrNull() ?: return false
    val anfang = runCatching { java.time.LocalTime.parse(termin.isoStart) }.getOrNull() ?: return false
    // Pruefung.ende works out the end time from the day, the start and the time text.
    val ende = Pruefung.ende(tag, anfang, termin.zeit)
    // The event times are computed in a fixed zone, and the same zone is stored as the event's
    // time zone.
    val zone = ZoneId.of("Europe/Berlin")
    // ACTION_INSERT with the events URI opens the calendar app's new-event form, filled in from
    // the extras, rather than writing the event directly.
    val intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, tag.atTime(anfang)
            .atZone(zone).toInstant().toEpochMilli())
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ende
            .atZone(zone).toInstant().toEpochMilli())
        .putExtra(CalendarContract.Events.TITLE, termin.art)
        .putExtra(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Berlin")
    // Den Ort nur setzen, wenn am Termin einer angegeben ist.
    if (termin.ort.isNotBlank()) intent.putExtra(CalendarContract.Events.EVENT_LOCATION, termin.ort)
    return try {
        // The result is true as soon as an activity was started. It does not report whether the
        // event was saved.
        kontext.startActivity(intent); true   // Fehlt eine Kalender-App, kommt eine Ausnahme
    } catch (e: ActivityNotFoundException) {
        false
    }
}

/**
 * The shared horizontal inner padding for rows and block headers.
 */
private val INNEN = 14.dp

/** Karte mit farbigem Kopf nach [ton] (Titel + optionale Unterzeile), darunter die Zeilen. */
@Composable
private fun Block(titel: String, unter: String?, ansage: String, ton: Startregeln.Ton, zeilen: @Composable () -> Unit) {
    // The tone picks the header fill and text colours. Neutral uses the filled surface colour with
    // normal ink.
    val (flaeche, schrift) = when (ton) {
        Startregeln.Ton.Umgang -> kopfUmgang to kopfUmgangSchrift
        Startregeln.Ton.Familienhilfe -> kopfFamilie to kopfFamilieSchrift
        Startregeln.Ton.Neutral -> flaecheGefuellt to tinte
    }
    // The header and its rows share one rounded card.
    ZeilenKarte {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(flaeche)
                .heightIn(min = 48.dp)
                .padding(horizontal = INNEN, vertical = 10.dp)
                // Der Kopf wird als eine Überschrift mit der Ansage vorgelesen.
                .semantics(mergeDescendants = true) { heading(); contentDescription = ansage },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title uses the tone's text colour, while the subtitle always uses the quiet
            // colour.
            Text(titel, color = schrift, style = MaterialTheme.typography.titleMedium)
            if (unter != null) {
                Text(unter, color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The divider under the header is why the first row of each block draws no divider.
        HorizontalDivider(color = kartenlinie)
        // The rows are drawn directly in the card's column.
        zeilen()
    }
}

/** Kontaktdaten + Verfügbarkeit; die Verfügbarkeit nur, wenn Startregeln sie für die Fälle vorsieht. */
@Composable
private fun startBlattKontakte(
    start: Start,
    onKlick: (fall: Int?, route: String) -> Unit,
) {
    // The contact row always appears and opens the "kontakt" route without a case.
    Zeile(
        titel = stringResource(R.string.kontaktdaten),
        onClick = { onKlick(null, "kontakt") },
        symbol = R.drawable.ic_person,
        beschreibung = stringResource(R.string.kontakt_unter),
        innen = INNEN,
    )
    // The availability row appears only when Startregeln.mitVerfuegbarkeit allows it for these
    // cases.
    if (Startregeln.mitVerfuegbarkeit(start.faelle)) {
        Linie()
        // If Startregeln picks a single case, the row opens "zeit" for it; with null it opens the
        // case list "zeit_wahl".
        Zeile(
            titel = stringResource(R.string.verfuegbarkeit),
            onClick = {
                val fall = Startregeln.verfuegbarkeitFall(start.faelle)
                onKlick(fall, if (fall != null) "zeit" else "zeit_wahl")
            },
            symbol = R.drawable.ic_uhr,
            beschreibung = stringResource(R.string.zeit_haben),
            innen = INNEN,
        )
    }
}

/** Sperre-Schalter und die Abmelden-Zeile; das Antippen setzt [abfragen]. */
@Composable
private fun abmeldeZeile(sitzung: Sitzung, abfragen: MutableState<Boolean>) {
    // The lock switch sits above the logout row, with a divider between them.
    SperreSchalter(sitzung)
    Linie()
    // Tapping logout only opens the question. Logging out happens in abmeldenBestaetigt.
    Zeile(
        titel = stringResource(R.string.abmelden),
        onClick = { abfragen.value = true },
        innen = INNEN,
    )
}

private fun abmeldenBestaetigt(sitzung: Sitzung, abfragen: MutableState<Boolean>) {
    // The question closes before the logout call.
    abfragen.value = false
    sitzung.abmelden()
}

private fun schliessen(zustand: MutableState<Boolean>) {
    // Closing sets the state to false and nothing else.
    zustand.value = false
}

@Composable
private fun FallZiel(
    sitzung: Sitzung,
    fallId: Int,
    ziel: String,
    onZiel: (String) -> Unit,
    onZurueck: () -> Unit,
) {
    // The case sheet is read during composition, so the page updates as soon as the loaded sheet
    // changes.
    val maybeFall = sitzung.fall
    // This scope runs the reloads started by the pages below.
    val scope = rememberCoroutineScope()
    // Der Fall wird nachgezogen, sobald er fehlt, ein anderer geladen ist
    // oder noch ein Ladestand ansteht.
    LaunchedEffect(fallId) {
        // The effect reads the sheet again when it starts. It is keyed on fallId only, so a route
        // change within the same case does not reload.
        val geladen = sitzung.fall
        // A reload also happens when a held stand is shown, so cached data gets replaced by a
        // fresh load.
        if (geladen == null || geladen.kopf.id != fallId || sitzung.fallStand != null) {
            sitzung.fallLaden(fallId)
        }
    }
    // Unlike the appointments page, only an exact id match counts. A sheet for another case gives
    // null, and the pages use their defaults.
    val entry = maybeFall.takeIf { maybeFall != null && maybeFall.kopf.id == fallId }
    // The reload lambda is remembered per scope, session and case.
    val neuLaden: () -> Unit = remember(scope, sitzung, fallId) { { scope.launch { sitzung.fallLaden(fallId) } } }
    // The sheet's phone number is used when it is not blank, otherwise the session's.
    val telefon = entry?.traegerTelefon?.takeIf { it.isNotBlank() } ?: sitzung.traegerTelefon
    when {
        // Without a sheet the chat gets the default quiet hours and empty lists.
        ziel == "chat" -> NachrichtenSeite(
            sitzung,
            fallId,
            telefon,
            entry?.nachtruhe ?: Nachtruhe.VORGABE,
            entry?.offeneAnfragen ?: emptyList(),
            onZurueck,
            entry?.erreichbar,
            entry?.chatTermineFachkraft ?: emptyList(),
        )
        // The parent page can switch to the chat through onZiel, which keeps the same case.
        ziel == "eltern" -> ElternSeite(
            sitzung,
            fallId,
            telefon,
            { onZiel("chat") },
            onZurueck,
            entry?.nachtruhe ?: Nachtruhe.VORGABE,
            entry?.erreichbar,
            entry?.chatTermineEltern ?: emptyList(),
        )
        // Reports need fresh data: while the sheet is missing or only a held stand is shown, a
        // waiting page with retry appears instead.
        ziel == "berichte" && (entry == null || sitzung.fallStand != null) ->
            WarteSeite(sitzung, R.string.berichte, onZurueck, neuLaden)
        // Opening a report changes the route to "bericht:" plus its id.
        ziel == "berichte" -> BerichteSeite(
            sitzung,
            fallId,
            entry?.berichte ?: emptyList(),
            { onZiel("bericht:${it.id}") },
            neuLaden,
            onZurueck,
        )
        ziel.startsWith("bericht:") -> {
            // Example: "bericht:7" gives 7. A suffix that is not a number gives 0.
            val berichtId = ziel.removePrefix("bericht:").toIntOrNull() ?: 0
            // The title comes from the loaded sheet, or is empty. Back returns to the reports
            // list.
            BerichtLesenSeite(
                sitzung,
                fallId,
                berichtId,
                entry?.berichte?.firstOrNull { it.id == berichtId }?.titel ?: "",
                { onZiel("berichte") },
            )
        }
        // Keine bekannte Route landet im Hub, nicht auf einem leeren Blatt.
        else -> SofortZurueck(onZurueck)
    }
}

@Composable
private fun WarteSeite(
    sitzung: Sitzung,
    titel: Int,
    onZurueck: () -> Unit,
    onNochmal: () -> Unit,
) {
    // Android-Zurück führt wie der Zurück-Knopf zurück.
    BackHandler(onBack = onZurueck)
    // The page keeps its normal frame, with a back button and the title from the given resource.
    Seite(sitzung.traeger) {
        ZurueckKnopf(onZurueck)
        Seitentitel(stringResource(titel))
        // Die Fehlermeldung nur, wenn nichts mehr lädt und ein Fehler vorliegt.
        val fehler = sitzung.ladeFehler
        // The spinner shows while loading and also before any error is known. Only a stopped load
        // with an error shows the retry screen, which calls onNochmal.
        if (sitzung.laedt || fehler == null) Laedt() else KeineVerbindung(fehler, onNochmal)
    }
}
