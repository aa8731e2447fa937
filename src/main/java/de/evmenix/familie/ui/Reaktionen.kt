/*
 * Draws message reactions and reply quotes for a chat view with Jetpack Compose. Each reaction's
 * key is looked up in ZEICHEN to get its spoken word, the reaction is drawn as a rounded pill, and
 * a tap hands the key back through the caller's onReagieren callback. The composables hold no
 * reaction data themselves, only whether their picker row is open. BlasenRahmen wraps a bubble
 * composable supplied by the caller, lays reaction pills over its lower edge and puts an action
 * column beside it. ZitatKasten draws a quoted message, and AntwortLeiste reuses it above the
 * input with a button that removes the quote.
 */
package de.evmenix.familie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.evmenix.familie.R
import de.evmenix.familie.daten.Reaktion
import de.evmenix.familie.daten.Zitat
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.flaecheGefuellt
import de.evmenix.familie.ui.theme.karte
import de.evmenix.familie.ui.theme.kartenlinie
import de.evmenix.familie.ui.theme.reaktionGruen
import de.evmenix.familie.ui.theme.reaktionGruenHell
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise

/** Die sechs festen Zeichen, die auf eine Nachricht gesetzt werden können:
 * Schlüssel, Emoji und der Wert, den der Bildschirmleser ansagt. */
private val ZEICHEN = listOf(
    Triple("daumen", "\uD83D\uDC4D", "Daumen hoch"),
    Triple("herz", "\u2764\uFE0F", "Herz"),
    Triple("lachen", "\uD83D\uDE02", "Lachen"),
    Triple("staunen", "\uD83D\uDE2E", "Staunen"),
    Triple("traurig", "\uD83D\uDE22", "Traurig"),
    Triple("danke", "\uD83D\uDE4F", "Danke"),
)

/** Die Zählstandsleiste: eine Pille je Zeichen mit Zahl, von mir gesetzte
 * grün hinterlegt; Antippen gibt das Zeichen an onReagieren weiter. Ein
 * plus-Knopf öffnet die feste Zeichenreihe. */
@Composable
fun ReaktionsZeile(liste: List<Reaktion>, onReagieren: (zeichen: String) -> Unit) {
    // Remembered per call site, so each ReaktionsZeile opens and closes its own picker; the flag
    // survives recomposition but is reset once the row leaves composition.
    var offen by remember { mutableStateOf(false) }
    // A 999 dp radius is far more than half of any pill height used here, so the shape always
    // gives fully rounded ends.
    val rund = RoundedCornerShape(999.dp)
    // FlowRow wraps pills onto another line when the width runs out, with 4 dp gaps both across
    // and down.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Pills follow the order of liste with no sorting or merging. An unknown key is spoken as
        // the raw key: "daumen" becomes "Daumen hoch", while "xyz" stays "xyz".
        liste.forEach { r ->
            val wort = ZEICHEN.firstOrNull { it.first == r.zeichen }?.third ?: r.zeichen
            // r.ich marks a reaction the user set, which switches both fill and border to the
            // green colours.
            Box(
                modifier = Modifier
                    .heightIn(min = 32.dp)
                    .background(if (r.ich) reaktionGruenHell else karte, rund)
                    .border(1.dp, if (r.ich) reaktionGruen else kartenlinie, rund)
                    .clickable { onReagieren(r.zeichen) }
                    .clearAndSetSemantics {
                        // Replacing the Text's own semantics makes a screen reader announce one
                        // label such as "Herz, 2: X, Y" rather than the emoji and the bare count.
                        contentDescription = "$wort, ${r.anzahl}: ${r.wer.joinToString(", ")}"
                    }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) { Text("${r.bild} ${r.anzahl}", style = MaterialTheme.typography.labelMedium, color = tinte) }
        }
        // The toggle button always comes after every pill, so it sits last in the flow.
        Box(
            modifier = Modifier
                .heightIn(min = 32.dp)
                .border(1.dp, kartenlinie, rund)
                .clickable { offen = !offen }
                .clearAndSetSemantics { contentDescription = "Reagieren" }
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) { Text("\u263A+", style = MaterialTheme.typography.labelMedium, color = tinteLeise) }
        // The picker boxes are emitted inside the same FlowRow, so they wrap after the toggle
        // button. A pick closes the picker before the key is reported.
        if (offen) {
            // All six entries are offered in ZEICHEN order, including ones the user has already
            // set.
            ZEICHEN.forEach { (zeichen, bild, wort) ->
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clickable { offen = false; onReagieren(zeichen) }
                        .clearAndSetSemantics { contentDescription = wort },
                    contentAlignment = Alignment.Center,
                ) { Text(bild, fontSize = 22.sp) }
            }
        }
    }
}

/** Der Rahmen um eine Blase: eine Knopfsäule mit Reagieren, Antworten und
 * Melden (fehlt ein Handler, fehlt sein Knopf), innen die eigentliche Blase
 * mit ihren Reaktionen am unteren Rand und darunter die aufklappbare
 * Zeichenreihe. */
@Composable
fun BlasenRahmen(
    ich: Boolean,
    reaktionen: List<Reaktion>,
    onReagieren: ((zeichen: String) -> Unit)?,
    onAntworten: (() -> Unit)?,
    onMelden: (() -> Unit)? = null,
    blase: @Composable (Modifier) -> Unit,
) {
    // This flag controls only the picker row under this one bubble; it is independent of any
    // ReaktionsZeile.
    var offen by remember { mutableStateOf(false) }
    val rund = RoundedCornerShape(999.dp)
    // ich moves the whole frame and the picker row to the end side; other messages stay at the
    // start side.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (ich) Alignment.End else Alignment.Start,
    ) {
        // At 96 % width the row never reaches the opposite edge of the screen.
        Row(
            modifier = Modifier.fillMaxWidth(0.96f),
            horizontalArrangement = if (ich) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            /** Bei eigenen Beiträgen steht die kleine Symbolsäule links von
             * der Blase, bei fremden rechts. */
            @Composable
            fun symbolsaeule() {
                Column(
                    modifier = Modifier.padding(horizontal = 0.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each button appears only when its handler is non-null. Reagieren does not
                    // call onReagieren directly; it toggles the local picker.
                    if (onReagieren != null) {
                        BlasenRahmenKnopf(rund, R.drawable.ic_reagieren, "Reagieren") { offen = !offen }
                    }
                    if (onAntworten != null) {
                        BlasenRahmenKnopf(rund, R.drawable.ic_antworten, "Antworten", onAntworten)
                    }
                    if (onMelden != null) {
                        BlasenRahmenKnopf(rund, R.drawable.ic_melden, "Melden", onMelden)
                    }
                }
            }
            // Calling the same helper before or after the bubble places the column on the start
            // side for own messages and on the end side for others.
            if (ich) symbolsaeule()
            // weight with fill = false lets the bubble use the leftover width without stretching
            // short bubbles, and the 48 dp button column keeps its size.
            Box(modifier = Modifier.weight(1f, fill = false), contentAlignment = Alignment.TopStart) {
                // With reactions present, the bubble gets 22 dp of bottom padding. The pill row,
                // at least 28 dp tall, sits in that space and overlaps the bubble by about 6 dp.
                // This works only if blase applies the modifier it receives.
                blase(Modifier.padding(bottom = if (reaktionen.isNotEmpty()) 22.dp else 0.dp))
                if (reaktionen.isNotEmpty()) {
                    // The pills are anchored to the bottom-start corner for own messages and to
                    // the bottom-end corner for others.
                    Row(
                        modifier = Modifier
                            .align(if (ich) Alignment.BottomStart else Alignment.BottomEnd)
                            .padding(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        reaktionen.forEach { r ->
                            val wort = ZEICHEN.firstOrNull { it.first == r.zeichen }?.third ?: r.zeichen
                            // Without onReagieren the pill is not clickable, so it only shows the
                            // count.
                            Box(
                                modifier = Modifier
                                    .heightIn(min = 28.dp)
                                    .background(if (r.ich) reaktionGruenHell else karte, rund)
                                    .border(1.dp, if (r.ich) reaktionGruen else kartenlinie, rund)
                                    .clickable(enabled = onReagieren != null) { onReagieren?.invoke(r.zeichen) }
                                    .clearAndSetSemantics {
                                        contentDescription = "$wort, ${r.anzahl}: ${r.wer.joinToString(", ")}"
                                    }
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The count appears only above one: one reaction shows the emoji
                                // alone, three show the emoji followed by 3. ReaktionsZeile always
                                // shows the count.
                                Text(
                                    if (r.anzahl > 1) "${r.bild} ${r.anzahl}" else r.bild,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = tinte,
                                )
                            }
                        }
                    }
                }
            }
            if (!ich) symbolsaeule()
        }
        // Both conditions are required, so an open flag left over from earlier shows nothing once
        // the handler is null. That also lets onReagieren be called inside without a null check.
        if (offen && onReagieren != null) {
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .background(karte, rund)
                    .border(1.dp, kartenlinie, rund)
                    .padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Picking closes the row first and then passes the key to onReagieren.
                ZEICHEN.forEach { (zeichen, bild, wort) ->
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clickable { offen = false; onReagieren(zeichen) }
                            .clearAndSetSemantics { contentDescription = wort },
                        contentAlignment = Alignment.Center,
                    ) { Text(bild, fontSize = 22.sp) }
                }
            }
        }
    }
}

/** Ein 48 dp großes Tippfeld mit rundem 36-dp-Hintergrund und 20-dp-Symbol. */
@Composable
private fun BlasenRahmenKnopf(
    rund: RoundedCornerShape,
    symbol: Int,
    wort: String,
    onClick: () -> Unit,
) {
    // The outer 48 dp box is the touch target and carries the only accessibility label, wort.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(onClick = onClick)
            .clearAndSetSemantics { contentDescription = wort },
        contentAlignment = Alignment.Center,
    ) {
        // Only this inner 36 dp circle is visible, centred in the larger touch area.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(karte, rund)
                .border(1.dp, kartenlinie, rund),
            contentAlignment = Alignment.Center,
        ) {
            // The null description avoids a second announcement, because the outer box already
            // supplies the label.
            Icon(
                painter = painterResource(symbol),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = tinteLeise,
            )
        }
    }
}

/** Das Zitat als Kasten mit farbigem Streifen links: wer damals geschrieben
 * hat und bis zu zwei Zeilen des Wortlauts. Ohne Wortlaut steht nur ein
 * Hinweis auf eine frühere Nachricht. */
@Composable
fun ZitatKasten(z: Zitat, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so AntwortLeiste's weight combines with the full width
    // and the filled background here.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(flaecheGefuellt, RoundedCornerShape(8.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // This empty box measures to exactly 3 by 36 dp, since it has no content and does not fill
        // the row's height.
        Box(
            modifier = Modifier
                .width(3.dp)
                .heightIn(min = 36.dp)
                .background(famBlauGedrueckt, RoundedCornerShape(2.dp)),
        )
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
            // isBlank treats empty and whitespace-only text alike, and in that case the author's
            // name is not shown either.
            if (z.text.isBlank()) {
                Text(
                    "Antwort auf eine frühere Nachricht",
                    style = MaterialTheme.typography.bodySmall,
                    color = tinteLeise,
                )
            } else {
                // The author's name sits above at most two lines of quoted text, and longer text
                // ends in an ellipsis.
                Text(z.wer, style = MaterialTheme.typography.labelMedium, color = famBlauGedrueckt)
                Text(
                    z.text,
                    style = MaterialTheme.typography.bodySmall,
                    color = tinte,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Die Kopfleiste über dem Eingabefeld, solange auf etwas geantwortet wird:
 * das Zitat, das Kreuz lässt es weg. */
@Composable
fun AntwortLeiste(wer: String, text: String, onWeg: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Blank text is replaced with a fixed symbol string. Otherwise ZitatKasten would take its
        // blank branch and show the "earlier message" hint instead of the author.
        val vorschau = if (text.isBlank()) "\uD83D\uDCCE" else text
        // The Zitat is built on the spot from the bar's arguments. weight(1f) gives it all the
        // width left over after the 44 dp button.
        ZitatKasten(
            z = Zitat(1, wer, vorschau),
            modifier = Modifier.weight(1f),
        )
        // The bar keeps no state, so it disappears only when the caller reacts to onWeg and stops
        // showing it.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clickable(onClick = onWeg)
                .clearAndSetSemantics { contentDescription = "Zitat weglassen" },
            contentAlignment = Alignment.Center,
        ) { Text("\u00D7", fontSize = 22.sp, color = tinteLeise) }
    }
}
