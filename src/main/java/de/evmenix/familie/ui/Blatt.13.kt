package de.evmenix.familie.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.FallBlatt
import de.evmenix.familie.daten.Termin
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import de.evmenix.familie.ui.theme.trennlinie

// The composable Fruehere draws the section of earlier appointments with its expandable header.
@Composable
private fun Fruehere(blatt: FallBlatt) {
    // rememberSaveable keeps the open state across configuration changes; the section starts
    // collapsed.
    var offen by rememberSaveable { mutableStateOf(false) }
    // The title counts listed entries plus those left out of the list, e.g. 5 in fruehere and
    // weitereFruehere = 3 gives 8.
    val anzahl = blatt.fruehere.size + blatt.weitereFruehere
    val titel = stringResource(R.string.fruehere, anzahl)
    val zustand = stringResource(if (offen) R.string.fruehere_auf else R.string.fruehere_zu)
    Column {
        // The 48 dp minimum height keeps the whole header row a full-size touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable { offen = !offen }
                .semantics(mergeDescendants = true) {
                    // With mergeDescendants the title and arrow form one button node, and zustand
                    // tells accessibility services whether the section is open.
                    role = Role.Button
                    stateDescription = zustand
                }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                titel,
                color = tinte,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
            Text(
                if (offen) "▴" else "▾",
                color = tinteLeise,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (offen) {
            // The placeholder shows only when no entry is listed.
            if (blatt.fruehere.isEmpty()) {
                Leerzustand(stringResource(R.string.leer_fruehere))
            }
            blatt.fruehere.forEachIndexed { i, t ->
                if (i > 0) HorizontalDivider(color = trennlinie)
                TerminZeile(t, null)
            }
            // The line about further entries appears only for a positive count.
            if (blatt.weitereFruehere > 0) {
                Satz(
                    stringResource(R.string.fruehere_weitere, blatt.weitereFruehere),
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
