/*
 * Shows an "insert appointment" button that opens a bottom sheet listing the given appointments as
 * tappable tiles, and merges the chosen tile's line into the caller's message text. The open state
 * lives only inside TerminEinfuegen: the button sets it, and the close action, the cancel button
 * and any tile tap clear it. The text is not kept here; a tap computes the new text from the
 * passed-in text and hands it back through onText, followed by onEingefuegt. Each tile draws its
 * colours from the appointment's hex strings, with a fixed fallback for each colour, and exposes
 * one spoken description to screen readers.
 */
package de.evmenix.familie.ui

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.familie.R
import de.evmenix.familie.daten.ChatTermin
import de.evmenix.familie.daten.Terminzeilen
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.tinte

/**
 * "Termin einfügen": eine Taste, die ein Blatt von unten mit den [termine]n
 * öffnet. Ein Tipp auf eine Kachel fügt deren `zeile` über
 * [Terminzeilen.einfuegen] in [text] ein; ist sie schon enthalten, wird nur
 * angesagt, dass sie schon drin ist.
 */
@Composable
fun TerminEinfuegen(
    termine: List<ChatTermin>,
    text: String,
    enabled: Boolean,
    onText: (String) -> Unit,
    onEingefuegt: (ChatTermin) -> Unit,
) {
    // Returning here also skips creating the open state, so with no appointments neither the
    // button nor the sheet is composed.
    if (termine.isEmpty()) return
    var offen by remember { mutableStateOf(false) }
    val view = LocalView.current
    // Both messages are read here, during composition, because stringResource is composable and
    // cannot be called inside the tile's click lambda.
    val eingefuegt = stringResource(R.string.termin_eingefuegt)
    val schonDrin = stringResource(R.string.termin_schon_drin)
    // Ohne Termine ist die Taste ganz abwesend (siehe oben), nicht nur ausgegraut.
    TextButton(
        onClick = { offen = true },
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = enabled,
    ) {
        // The icon has no description because the label beside it already names the button; its
        // disabled tint uses the same 0.38 alpha as the label.
        Icon(
            painter = painterResource(R.drawable.ic_termine),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (enabled) famBlauGedrueckt else tinte.copy(alpha = 0.38f),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.termin_einfuegen),
            color = if (enabled) famBlauGedrueckt else tinte.copy(alpha = 0.38f),
            style = MaterialTheme.typography.labelLarge,
        )
    }

    if (offen) {
        BlattVonUnten(onZu = { offen = false }) {
            Text(
                stringResource(R.string.termin_einfuegen_frage),
                style = MaterialTheme.typography.titleMedium,
                color = tinte,
                modifier = Modifier.semantics { heading() },
            )
            // Einleitender Satz, je nach Anzahl der Termine.
            val satz = if (termine.size == 1) stringResource(R.string.termin_satz_eins)
            else stringResource(R.string.termin_satz_mehr, termine.size)
            // With one appointment the singular sentence is used; with three, the plural string is
            // formatted with the count 3.
            Satz(satz, farbe = tinte)
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                termine.forEach { termin ->
                    val ansage = Terminzeilen.ansage(termin)
                    // The announcement text is computed once per appointment and becomes the whole
                    // tile's spoken description.
                    TerminKachel(termin, ansage) {
                        // The sheet is closed before the insertion, so it disappears whether or
                        // not the text changes.
                        offen = false
                        val (neuerText, neu) = Terminzeilen.einfuegen(text, termin.zeile)
                        // The caller hears about a change only when einfuegen reports the line as
                        // new; otherwise the text and onEingefuegt stay untouched.
                        if (neu) {
                            onText(neuerText)
                            onEingefuegt(termin)
                        }
                        // When nothing was inserted, the "already there" message is used only if
                        // the current text contains the trimmed line; in any other case meldung is
                        // null and nothing is announced.
                        val meldung = if (neu) eingefuegt
                        else if (text.contains(termin.zeile.trim())) schonDrin
                        else null
                        if (meldung != null) view.announceForAccessibility(meldung)
                    }
                }
            }
            TextButton(
                onClick = { offen = false },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    text = stringResource(R.string.eltern_abbrechen),
                    color = famBlauGedrueckt,
                )
            }
        }
    }
}

/**
 * Hex-Farbe (`#RRGGBB` oder `#AARRGGBB`) zur Compose-[Color]; ist der Wert nicht
 * lesbar, gilt [rueckfall].
 */
private fun hexFarbe(hex: String, rueckfall: Color): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex.trim())) }.getOrDefault(rueckfall)

/**
 * Kachel in den Farben des Termins; die ganze Fläche ist das Tippziel.
 */
@Composable
private fun TerminKachel(termin: ChatTermin, ansage: String, onTipp: () -> Unit) {
    // Each colour falls back on its own, so a tile whose bg string parseColor rejects still uses
    // its own rand, fg and aktiv colours if those parse.
    val bg = hexFarbe(termin.bg, Color(0xFFE3F2FD))
    val rand = hexFarbe(termin.rand, Color(0xFFBBDEFB))
    val fg = hexFarbe(termin.fg, Color(0xFF274690))
    val aktiv = hexFarbe(termin.aktiv, Color(0xFF1976D2))
    val form = RoundedCornerShape(9.dp)
    // The same interaction source is given to clickable and read for the pressed state, so a press
    // switches the border from 1 dp in rand to 2 dp in aktiv.
    val quelle = remember { MutableInteractionSource() }
    val gedrueckt by quelle.collectIsPressedAsState()
    // With indication set to null there is no ripple, and the border change is the only press
    // feedback; padding comes last, so the full tile, padding included, is the touch target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(form)
            .background(bg, form)
            .border(
                width = if (gedrueckt) 2.dp else 1.dp,
                color = if (gedrueckt) aktiv else rand,
                shape = form,
            )
            .clickable(
                interactionSource = quelle,
                indication = null,
                role = Role.Button,
                onClick = onTipp,
            )
            .clearAndSetSemantics {
                // Vorleser hören die Ansage statt der einzelnen Texte; die Kachel gilt als Taste.
                contentDescription = ansage
                role = Role.Button
            }
            .padding(horizontal = 10.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank header line is left out entirely rather than drawn as an empty row.
        if (termin.kopfzeile.isNotBlank()) Text(
            termin.kopfzeile,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = fg,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // If lang is blank, the tile shows zeile, the same text a tap would insert, cut off after
        // two lines.
        Text(
            termin.lang.ifBlank { termin.zeile },
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = fg,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
