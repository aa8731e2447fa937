package de.evmenix.familie.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.ElternKurz
import de.evmenix.familie.daten.FallKurz
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Startregeln
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Innenabstand der Zeilen in den Blöcken.
private val INNEN = 14.dp

/** Klappt die Elternwege auf. */
fun elternWegeOeffnen(expanded: MutableState<Boolean>) {
    setElternExpanded(expanded, true)
}

/** Klappt die Elternwege zu. */
fun elternWegeSchliessen(expanded: MutableState<Boolean>) {
    setElternExpanded(expanded, false)
}

/**
 * Bestätigt den Elternweg: klappt die Wege zu und startet die Bestätigung in [scope].
 */
@Composable
fun elternBestaetigenButton(
    scope: CoroutineScope,
    sitzung: Sitzung,
    kurz: FallKurz,
    expanded: MutableState<Boolean>,
    textState: MutableState<String?>,
) {
    // The lambda is rebuilt only when scope, sitzung or kurz change. Otherwise it keeps the
    // expanded and textState it first captured.
    val onClick: () -> Unit =
        remember(scope, sitzung, kurz) {
            {
                // The ways collapse at the click itself, before the launched confirmation runs,
                // not after it finishes.
                setElternExpanded(expanded, false)
                scope.launch(block = elternBestaetigenAktion(sitzung, kurz, textState))
            }
        }
    return TextButton(
        onClick = onClick,
        content = { Text(stringResource(R.string.eldistr_bestaetigen)) },
    )
}

/** Klappt die Elternwege zu, ohne etwas einzutragen. */
@Composable
fun elternSchliessenButton(expanded: MutableState<Boolean>) {
    // Without keys, the lambda is created once and keeps the first expanded state it saw.
    val onClick = remember { { setElternExpanded(expanded, false) } }
    return TextButton(onClick = onClick, content = { Text(stringResource(R.string.eltern_schliessen)) })
}

/** Setzt den eingetragenen Text zurück. */
fun elternTextLeeren(textState: MutableState<String?>) {
    setElternText(textState, null)
}

/** Zeigt den eingetragenen Text. */
@Composable
fun elternText(text: String) {
    Text(text)
}

/** Knopf, der den eingetragenen Text zurücksetzt. */
@Composable
fun elternTextLoeschenButton(textState: MutableState<String?>) {
    val onClick = remember { { setElternText(textState, null) } }
    return TextButton(onClick = onClick) { Text(stringResource(R.string.elternnachricht_loeschen)) }
}

/** Inhalt des aufgeklappten Elternblocks: nur die Wege. */
@Composable
fun elternWegeInhalt(
    kurz: ElternKurz,
    sitzung: Sitzung,
    context: Context,
    expanded: MutableState<Boolean>,
) {
    elternWege(kurz, sitzung, context, expanded, true)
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
    expanded: MutableState<Boolean>,
) {
    // This opens the "eltern" target for this case's id.
    val onClick = remember(onAufmachen, fall) { { onAufmachen(fall.id, "eltern") } }
    // The pill appears whenever a count is given, including zero. Only null hides it.
    val zahl: (@Composable () -> Unit)? = if (unreadEltern != null) { { Zahlpille(unreadEltern) } } else null
    // The description joins the parts with ", " and drops only nulls, so an empty subtitle still
    // leaves its comma. With titel "A", ansage "B", unter "C" and 2 unread, it reads "A, B, C, "
    // plus the plural text for 2.
    Zeile(titel, onClick, icon = R.drawable.ic_eltern, untertitel = unter, zusatz = zahl, contentDescription = listOfNotNull(titel, ansage, unter, unreadEltern?.let { n -> pluralStringResource(R.plurals.nachrichten_neu, n, n) }).joinToString(", "), v = INNEN)
    elternWege(kurz, sitzung, context, expanded, false)
}

@Composable
private fun FallBlock(
    kurz: FallKurz,
    onAufmachen: (Int, String) -> Unit,
) {
    val kopf = Startregeln.kopf(kurz, stringResource(R.string.block_ohne_namen))
    Block(kopf.titel, kopf.unter, kopf.ansage, Startregeln.ton(kurz)) {
        fallBlockContent(kurz, kopf, onAufmachen)
    }
}

/**
 * This wraps bestaetigen as a suspend block so launch can run it in the caller's scope.
 */
private fun elternBestaetigenAktion(
    sitzung: Sitzung,
    kurz: FallKurz,
    textState: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = { bestaetigen(sitzung, kurz, textState) }
