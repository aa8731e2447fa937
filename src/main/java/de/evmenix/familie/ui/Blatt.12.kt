package de.evmenix.familie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Termin
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import de.evmenix.familie.ui.theme.warnen

@Composable
private fun Marken(termin: Termin) {
    val marken = buildList<Pair<String, String>> {
        // A suggestion shows only its suggestion mark, so its status label is never shown; a blank
        // status or "Geplant" (any case) gets no mark.
        when {
            termin.istVorschlag ->
                add(stringResource(R.string.marke_vorschlag) to "vorschlag")
            termin.statusLabel.isNotBlank() &&
                !termin.statusLabel.equals("Geplant", ignoreCase = true) ->
                add(termin.statusLabel to termin.statusFarbe)
        }
        // Deviations are added after the status mark in every case, one mark each.
        termin.abweichungen.forEach { add(it to "abweichung") }
    }
    // Emitting no FlowRow here keeps the Column's 2dp spacing from leaving a gap under an empty
    // row.
    if (marken.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        marken.forEach { (text, farbe) -> Marke(text, farbe) }
    }
}

@Composable
private fun TerminZeile(termin: Termin, onClick: (() -> Unit)?) {
    val farbe = if (termin.istVorschlag) tinteLeise else tinte
    // IntrinsicSize.Min gives the row a definite height, so the 3dp bar's fillMaxHeight matches
    // the text column.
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
        // A transparent bar still takes its 3dp, so text lines up whether or not a row has
        // deviations.
        Box(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(if (termin.abweichungen.isNotEmpty()) warnen else Color.Transparent),
        )
        Spacer(Modifier.width(10.dp))
        Column(
            Modifier.weight(1f).padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(termin.tagZeile, style = MaterialTheme.typography.titleSmall, color = farbe)
            // Blank parts are dropped so no stray separator appears; for example, zeit "10:00"
            // with a blank art gives "10:00".
            Text(
                listOf(termin.zeit, termin.art).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
                color = tinteLeise,
            )
            Marken(termin)
        }
        // The chevron and the Button role appear only when the row is clickable.
        if (onClick != null) {
            Text(
                "›",
                Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.titleLarge,
                color = tinteLeise,
            )
        }
    }
}
