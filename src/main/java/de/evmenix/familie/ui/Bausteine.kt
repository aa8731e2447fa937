/*
 * Holds the shared Compose pieces the pages are built from: cards and panels, sentences and
 * headings, buttons, tappable rows, text fields, messages, a bottom sheet, top bars, badges and a
 * stepper. Each piece takes its colours and shapes from the theme values, so pages pass only text,
 * flags and callbacks. Pieces with a ColumnScope slot hand it straight to an inner Column, so
 * callers place children by column rules. Accessibility is settled here once: touch targets of at
 * least 48dp, heading marks on titles, live regions on messages and optional replacement
 * announcements. fehlerSatz maps short error words to strings, with any unknown or null word
 * falling back to one generic message.
 */
package de.evmenix.familie.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.fehler
import de.evmenix.familie.ui.theme.FehlerGrund
import de.evmenix.familie.ui.theme.LeerForm
import de.evmenix.familie.ui.theme.Rand
import de.evmenix.familie.ui.theme.WarnenGrund
import de.evmenix.familie.ui.theme.Zahl
import de.evmenix.familie.ui.theme.erledigt
import de.evmenix.familie.ui.theme.famBlau
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.famBlauHell
import de.evmenix.familie.ui.theme.flaecheGefuellt
import de.evmenix.familie.ui.theme.karte
import de.evmenix.familie.ui.theme.kartenForm
import de.evmenix.familie.ui.theme.kartenlinie
import de.evmenix.familie.ui.theme.knopfForm
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import de.evmenix.familie.ui.theme.warnen

// Gemeinsame Bausteine aller Seiten.

/** Weiße Karte mit feinem Rand; der Inhalt steht untereinander. */
@Composable
fun Kasten(modifier: Modifier = Modifier, inhalt: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes before fillMaxWidth, so a width set by the caller limits the
    // card and fillMaxWidth fills only that limit; without a width the card spans its parent.
    Surface(
        modifier.fillMaxWidth(),
        shape = kartenForm,
        color = karte,
        border = BorderStroke(1.dp, kartenlinie),
    ) {
        // The caller's content becomes this Column's content, so ColumnScope calls such as weight
        // or align act inside the 16dp padding, and children are kept 10dp apart.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = inhalt)
    }
}

/** Ein Satz Fließtext; ohne Farbe leise, wichtige Sätze geben [tinte] mit. */
@Composable
fun Satz(
    text: String,
    modifier: Modifier = Modifier,
    farbe: Color = tinteLeise,
    fett: Boolean = false,
    kursiv: Boolean = false,
    zentriert: Boolean = false,
) {
    // Centring also needs fillMaxWidth, because TextAlign.Center only centres inside the text's
    // own box and a wrap-content Text would look start-aligned. The null weight, style and
    // alignment leave the bodyMedium defaults in force, so plain sentences stay regular and
    // start-aligned.
    Text(
        text,
        if (zentriert) modifier.fillMaxWidth() else modifier,
        color = farbe,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = if (fett) FontWeight.SemiBold else null,
        fontStyle = if (kursiv) FontStyle.Italic else null,
        textAlign = if (zentriert) TextAlign.Center else null,
    )
}

/** Überschrift einer Seite. */
@Composable
fun Seitentitel(text: String) {
    // heading() marks the title for screen readers, so users can jump between headings instead of
    // reading every line.
    Text(
        text,
        Modifier.semantics { heading() },
        color = tinte,
        style = MaterialTheme.typography.titleLarge,
    )
}

/** Überschrift eines Abschnitts innerhalb einer Seite. */
@Composable
fun Abschnitt(titel: String) {
    // The 8dp top padding separates a section from the content above it, while the heading mark
    // lets screen readers jump straight to it.
    Text(
        titel,
        Modifier.padding(top = 8.dp).semantics { heading() },
        color = tinte,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** Gefüllter Hauptknopf einer Seite. */
@Composable
fun Hauptknopf(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, aktiv: Boolean = true) {
    // heightIn(min = 48.dp) keeps the touch target at least 48dp tall even for a one-line label,
    // while longer labels may make it taller; with aktiv false the button ignores taps and
    // Material draws its disabled colours instead of famBlau.
    Button(
        onClick,
        modifier.heightIn(min = 48.dp),
        enabled = aktiv,
        shape = knopfForm,
        colors = ButtonDefaults.buttonColors(containerColor = famBlau, contentColor = Color.White),
    ) { Text(text, textAlign = TextAlign.Center) }
}

/** Umrandeter Zweitknopf; [icon] steht vor, [rechts] hinter der Beschriftung. */
@Composable
fun Zweitknopf(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: Int? = null,
    aktiv: Boolean = true,
    rechts: Int? = null,
) {
    // The same 48dp minimum and disabled handling as Hauptknopf, but outlined in the Rand colour
    // on a card-coloured background.
    OutlinedButton(
        onClick,
        modifier.heightIn(min = 48.dp),
        enabled = aktiv,
        shape = knopfForm,
        border = BorderStroke(1.dp, Rand),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = karte, contentColor = famBlauGedrueckt),
    ) {
        // icon and rechts are drawable resource ids. Both icons get a null content description, so
        // a screen reader speaks only the label; each 8dp spacer is added only with its icon, so a
        // button without icons has no extra gap.
        icon?.let {
            Icon(painterResource(it), null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, textAlign = TextAlign.Center)
        // The trailing icon mirrors the leading one, with the spacer placed before the icon
        // instead of after it.
        rechts?.let {
            Spacer(Modifier.width(8.dp))
            Icon(painterResource(it), null, Modifier.size(18.dp))
        }
    }
}

/** Knopf „‹ Zurück“ oben auf einer Seite. */
@Composable
fun ZurueckKnopf(onZurueck: () -> Unit) {
    // Keeps the same 48dp minimum height as the other buttons; the label comes ready-made from
    // zurueckKnopfText as the content slot.
    TextButton(onClick = onZurueck, modifier = Modifier.heightIn(min = 48.dp), content = zurueckKnopfText)
}

/**
 * Antippbare Zeile einer Liste: Titel, darunter [beschreibung], rechts [wert], [marke] oder
 * [mitStatus]. [ansage] ersetzt den vorgelesenen Text, [innen] ist der seitliche Abstand.
 */
@Composable
fun Zeile(
    titel: String,
    onClick: () -> Unit,
    symbol: Int? = null,
    beschreibung: String? = null,
    wert: String? = null,
    marke: String? = null,
    mitStatus: (@Composable () -> Unit)? = null,
    ansage: String? = null,
    innen: Dp = 0.dp,
) {
    // clickable comes before padding, so taps and the ripple cover the padded area too. When
    // ansage is given, clearAndSetSemantics replaces everything the children would say with that
    // one text; otherwise the clickable row merges the children's texts into one spoken item.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = innen, vertical = 10.dp)
            .then(if (ansage != null) Modifier.clearAndSetSemantics { contentDescription = ansage } else Modifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // symbol is a drawable id drawn at 22dp in the pressed blue; without it the title starts
        // at the row's edge.
        symbol?.let { Icon(painterResource(it), null, Modifier.size(22.dp), tint = famBlauGedrueckt) }
        // weight(1f) gives the title column all width left after the trailing items, so a long
        // title wraps instead of pushing badge, value or arrow out of the row.
        Column(Modifier.weight(1f)) {
            Text(titel, color = tinte, style = MaterialTheme.typography.titleSmall)
            beschreibung?.let { Text(it, color = tinteLeise, style = MaterialTheme.typography.bodySmall) }
        }
        // Every badge in a row uses the "vorschlag" colour word, which Marke maps to light blue
        // with pressed-blue text.
        marke?.let { Marke(it, "vorschlag") }
        wert?.let { Text(it, color = tinte, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End) }
        // mitStatus is drawn after the value and before the arrow, spaced 12dp like the rest of
        // the row.
        mitStatus?.invoke()
        // The weiter_zeichen text ends every row, whichever optional items are present.
        Text(stringResource(R.string.weiter_zeichen), color = tinteLeise)
    }
}

/** Eingabefeld mit Bezeichnung, Hilfe- oder Fehlertext darunter. */
@Composable
fun Feld(
    wert: String,
    onWert: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    hilfe: String? = null,
    fehler: String? = null,
    zeilen: Int = 1,
    mehrzeilig: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    placeholder: String? = null,
    aktiv: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // An error text takes the supporting slot over the help text and switches the field to its
    // error look; help alone is shown plainly. zeilen 1 without mehrzeilig gives a single-line
    // field; zeilen 2 without mehrzeilig keeps exactly two visible lines; zeilen 2 with mehrzeilig
    // starts at two lines and grows without limit. A null placeholder passes no slot at all.
    OutlinedTextField(
        value = wert,
        onValueChange = onWert,
        modifier = modifier.fillMaxWidth(),
        enabled = aktiv,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = (fehler ?: hilfe)?.let { { Text(it) } },
        isError = fehler != null,
        keyboardOptions = keyboardOptions,
        singleLine = zeilen == 1 && !mehrzeilig,
        minLines = zeilen,
        maxLines = if (mehrzeilig) Int.MAX_VALUE else zeilen,
        shape = knopfForm,
        visualTransformation = visualTransformation,
    )
}

/** Fehlermeldung; wird beim Erscheinen vorgelesen. */
@Composable
fun Meldung(text: String) {
    // The background is drawn before the padding, so the tinted shape includes it. The Polite live
    // region makes screen readers announce the text when it appears or changes, after their
    // current speech.
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .background(FehlerGrund, knopfForm)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = fehler,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Erfolgsmeldung; wird beim Erscheinen vorgelesen. */
@Composable
fun Bestaetigung(text: String) {
    // The check mark is part of the text itself, so screen readers speak it together with the
    // message.
    Text(
        "✓ $text",
        Modifier
            .fillMaxWidth()
            .background(flaecheGefuellt, knopfForm)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = erledigt,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Gefüllte Hinweisfläche mit optionalem Titel und Symbol. */
@Composable
fun Hinweisflaeche(
    titel: String?,
    icon: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The filled card shape lies behind 14dp of padding; the header row and the content are spaced
    // 8dp apart.
    Column(
        Modifier
            .fillMaxWidth()
            .background(flaecheGefuellt, kartenForm)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header row is built only when a title or an icon exists, so a panel with neither
        // starts directly with its content; only the title carries the heading mark.
        if (titel != null || icon != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                icon?.invoke()
                titel?.let {
                    Text(it, Modifier.semantics { heading() }, color = tinte, style = MaterialTheme.typography.titleSmall)
                }
            }
        }
        content()
    }
}

/** Leere Liste oder Ladezustand: ein Satz, darunter leise [detail]. */
@Composable
fun Leerzustand(text: String, detail: String? = null) {
    // Both lines are centred in the quiet ink colour; the detail line is smaller and left out when
    // null.
    Column(
        Modifier
            .fillMaxWidth()
            .background(flaecheGefuellt, LeerForm)
            .padding(horizontal = 16.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text, color = tinteLeise, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        detail?.let { Text(it, color = tinteLeise, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center) }
    }
}

/** Blatt, das von unten hereinkommt; [onZu] schließt es. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlattVonUnten(onZu: () -> Unit, inhalt: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet fully instead of stopping at half height, and
    // dragHandle = null removes the grip. onDismissRequest fires on a scrim tap, back press or
    // swipe down; the sheet only disappears once the caller stops composing it, which onZu has to
    // arrange.
    ModalBottomSheet(
        onDismissRequest = onZu,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        containerColor = karte,
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        // verticalScroll lets content taller than the screen scroll inside the sheet, and
        // navigationBarsPadding keeps the last items above the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = inhalt,
        )
    }
}

/** Markenleiste oben: Wortmarke und der Träger. */
@Composable
fun Markenzeile(traeger: String) {
    // The announcement depends on whether traeger has any non-blank text: an empty or
    // whitespace-only value uses the variant without a name, otherwise the name is filled into
    // marke_ansage.
    val ansage = if (traeger.isBlank()) stringResource(R.string.marke_ansage_ohne)
    else stringResource(R.string.marke_ansage, traeger)
    Column(Modifier.fillMaxWidth().background(karte)) {
        // statusBarsPadding sits inside the row, so the card-coloured outer column also paints
        // behind the status bar while the content starts below it. clearAndSetSemantics turns the
        // whole bar into one spoken item, the announcement, instead of the image and name
        // separately.
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .clearAndSetSemantics { contentDescription = ansage },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The image needs no description of its own because the row's semantics replace it;
            // only its height is fixed, so the width follows the image's proportions.
            Image(painterResource(R.drawable.evmenix_wortmarke), null, Modifier.height(24.dp))
            // The weighted spacer pushes the name to the right edge.
            Spacer(Modifier.weight(1f))
            if (traeger.isNotBlank()) {
                // A long name is cut to one line with an ellipsis instead of making the bar
                // taller.
                Text(
                    traeger,
                    color = tinteLeise,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The divider belongs to the outer column, so it spans the full width below the padded
        // row.
        HorizontalDivider(color = kartenlinie)
    }
}

/** Kopfleiste einer Unterseite: Zurück-Knopf und Titel. */
@Composable
fun Kopfleiste(titel: String, onZurueck: () -> Unit) {
    // Unlike Markenzeile this bar adds no status-bar inset; in ElternSeite it is placed under
    // Markenzeile, which already takes it.
    Column(Modifier.fillMaxWidth().background(karte)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            ZurueckKnopf(onZurueck)
            // weight(1f) gives the title all width beside the back button, and one line with an
            // ellipsis keeps long titles from wrapping.
            Text(
                titel,
                Modifier.weight(1f).padding(end = 16.dp).semantics { heading() },
                color = tinte,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HorizontalDivider(color = kartenlinie)
    }
}

/** Kleine farbige Marke; [farbe] ist ein Farbwort ("success", "danger", "vorschlag", …). */
@Composable
fun Marke(text: String, farbe: String) {
    // The colour word picks a background and text colour pair by exact match: "abweichung" gets
    // the warning pair, while "Success" or any unknown word falls back to the filled surface with
    // quiet ink.
    val (grund, schrift) = when (farbe) {
        "success" -> flaecheGefuellt to erledigt
        "danger" -> FehlerGrund to fehler
        "warning", "abweichung" -> WarnenGrund to warnen
        "vorschlag", "info" -> famBlauHell to famBlauGedrueckt
        else -> flaecheGefuellt to tinteLeise
    }
    // The 6dp rounded background is drawn before the small padding, so the tint frames the label.
    Text(
        text,
        Modifier.background(grund, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = schrift,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Rote Pille mit der Zahl ungelesener Nachrichten. */
@Composable
fun Zahlpille(anzahl: Int) {
    // widthIn(min = 22.dp) keeps a one-digit count from being narrower than it is tall, and
    // RoundedCornerShape(50) rounds the ends fully. The number is printed as given, with no upper
    // limit and no special case for zero.
    Box(
        Modifier.widthIn(min = 22.dp).background(Zahl, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("$anzahl", color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}

/** Auswahlknopf einer Gruppe; [ansage] ersetzt den vorgelesenen Text. */
@Composable
fun Wahlknopf(
    text: String,
    gewaehlt: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    ansage: String? = null,
) {
    // The light fill and a 2dp famBlau border mark the selected state. selectable with
    // Role.RadioButton lets screen readers report whether it is selected; ansage is added as a
    // description on that node without clearing the child text, unlike Zeile. padding comes after
    // selectable, so the whole box reacts to taps.
    Box(
        modifier
            .heightIn(min = 48.dp)
            .background(if (gewaehlt) famBlauHell else karte, knopfForm)
            .border(if (gewaehlt) 2.dp else 1.dp, if (gewaehlt) famBlau else Rand, knopfForm)
            .selectable(gewaehlt, onClick = onClick, role = Role.RadioButton)
            .then(if (ansage != null) Modifier.semantics { contentDescription = ansage } else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label turns pressed blue when selected, matching the border.
        Text(
            text,
            color = if (gewaehlt) famBlauGedrueckt else tinte,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/** Wert mit Minus- und Plus-Knopf; die Hilfen sind die Ansagen der Knöpfe. */
@Composable
fun Stufer(
    bezeichnung: String,
    wert: String,
    minusHilfe: String,
    plusHilfe: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    modifier: Modifier = Modifier,
    minusAktiv: Boolean = true,
    plusAktiv: Boolean = true,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(bezeichnung, color = tinteLeise, style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The sign is the typographic minus character; its spoken text is cleared in
            // StuferKnopf, so minusHilfe is what gets read.
            StuferKnopf("−", minusHilfe, minusAktiv, onMinus)
            // weight(1f) centres the value between the two fixed 48dp buttons, and the Polite live
            // region announces the new value after each step.
            Text(
                wert,
                Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
                color = tinte,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            StuferKnopf("+", plusHilfe, plusAktiv, onPlus)
        }
    }
}

/**
 * A 48dp square button with zero content padding so the single sign fits centred; hilfe becomes
 * the button's description, while clearAndSetSemantics on the sign keeps the bare minus or plus
 * from being read.
 */
@Composable
private fun StuferKnopf(zeichen: String, hilfe: String, aktiv: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick,
        Modifier.size(48.dp).semantics { contentDescription = hilfe },
        enabled = aktiv,
        shape = knopfForm,
        border = BorderStroke(1.dp, Rand),
        contentPadding = PaddingValues(0.dp),
    ) { Text(zeichen, Modifier.clearAndSetSemantics { }, color = famBlauGedrueckt, style = MaterialTheme.typography.titleMedium) }
}

/** Größe, die sich dem verfügbaren Platz fügt (anders als requiredSize). */
fun Modifier.groesseWeiche(groesse: Dp): Modifier = size(groesse)

/** Übersetzt ein Fehlerwort des Servers oder der Verbindung in einen Satz. */
@Composable
fun fehlerSatz(code: String?): String = when (code) {
    "kein_netz" -> stringResource(R.string.fehler_kein_netz)
    "adresse" -> stringResource(R.string.fehler_adresse)
    "adresse_fremd" -> stringResource(R.string.code_adresse_fremd)
    "code_form" -> stringResource(R.string.code_form)
    "code_alt" -> stringResource(R.string.anmelden_code_alt)
    "code_fremd" -> stringResource(R.string.anmelden_code_fremd)
    "nicht_da" -> stringResource(R.string.fehler_nicht_da)
    "kein_fall" -> stringResource(R.string.fehler_kein_fall)
    "zu_viele" -> stringResource(R.string.fehler_zu_viele)
    "zugang_aus" -> stringResource(R.string.fehler_zugang_aus)
    else -> stringResource(R.string.fehler_unbekannt)
}
