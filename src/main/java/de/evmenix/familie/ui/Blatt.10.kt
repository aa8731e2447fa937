package de.evmenix.familie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.FallBlatt
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Termin
import de.evmenix.familie.ui.theme.Tinte
import de.evmenix.familie.ui.theme.TinteLeise
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Zeigt jede Umplanung des Falls mit bisherigem und neuem Termin und Knöpfen zum
 * Annehmen oder Ablehnen. Solange eine Antwort gesendet wird, sind die Knöpfe gesperrt.
 */
@Composable
private fun ColumnScope.UmplanungHinweise(
    blatt: FallBlatt,
    onVorschlag: (String, Boolean) -> Unit,
    offenesToken: MutableState<String?>,
) {
    blatt.umplanungen.forEach { umplanung ->
        Satz(stringResource(R.string.umplanung_satz), tint = Tinte)
        // Der bisherige Termin wird durchgestrichen gezeigt.
        val altGestrichen = buildAnnotatedString {
            // Filling the placeholder with an empty argument leaves only the prefix text. Trailing
            // whitespace is trimmed and one space added, so the line-through covers only the old
            // label.
            append(stringResource(R.string.umplanung_bisher, "").trimEnd())
            append(" ")
            withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                append(umplanung.altLabel)
            }
        }
        Text(
            text = altGestrichen,
            style = MaterialTheme.typography.bodyMedium,
            color = TinteLeise,
        )
        Text(
            text = stringResource(R.string.umplanung_neu, umplanung.neuLabel),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.SemiBold,
            ),
            color = Tinte,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Any pending answer disables both buttons on every rescheduling, not just the one
            // being sent, so only one answer is in flight at a time.
            val teslaGefangen = offenesToken.value != null
            Hauptknopf(
                label = stringResource(R.string.passt),
                onClick = { onVorschlag(umplanung.token, true) },
                modifier = Modifier.weight(1f),
                enabled = !teslaGefangen,
            )
            Zweitknopf(
                label = stringResource(R.string.passt_nicht),
                onClick = { onVorschlag(umplanung.token, false) },
                modifier = Modifier.weight(1f),
                enabled = !teslaGefangen,
            )
        }
        // The sending note appears only under the rescheduling whose token matches the pending
        // one.
        if (offenesToken.value == umplanung.token) {
            Satz(stringResource(R.string.wird_gesendet), tint = Tinte, dezent = true)
        }
    }
}

private fun selectTermin(t: Termin, selectedTermin: MutableState<Termin?>) {
    setSelectedTermin(selectedTermin, t)
}

private fun clearSelectedTermin(selectedTermin: MutableState<Termin?>) {
    setSelectedTermin(selectedTermin, null)
}

private fun confirmTermin(
    onSitzungDurchlaufen: (String, Termin) -> Unit,
    t: Termin,
    selectedTermin: MutableState<Termin?>,
    fallToken: String,
) {
    // The selection is cleared before the callback runs, so the callback never sees this termin
    // still selected.
    setSelectedTermin(selectedTermin, null)
    onSitzungDurchlaufen(fallToken, t)
}

private fun clearEditTermin(editTermin: MutableState<Termin?>) {
    setEditTermin(editTermin, null)
}

private fun startSitzungCoroutine(
    scope: CoroutineScope,
    sitzung: Sitzung,
    fallId: Int,
) {
    // The block runs in a new coroutine. This function returns at once without waiting for it, and
    // a failure there is not reported to the caller.
    scope.launch { sitzungTermineBlock(sitzung, fallId) }
}

/** Karte mit dem nächsten Termin; Abweichungen werden am Rand der Karte markiert. */
@Composable
private fun NaechsterTermin(
    sitzung: Sitzung,
    blatt: FallBlatt,
    t: Termin,
    onSitzungDurchlaufen: (String, Termin) -> Unit,
) {
    // The edge marking depends only on the given termin.
    val modifier = Modifier.abweichungsKante(t)
    Kasten(modifier = modifier) {
        NaechsterTerminInhalt(t, sitzung, blatt, onSitzungDurchlaufen)
    }
}
