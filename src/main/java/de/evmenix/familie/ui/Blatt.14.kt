package de.evmenix.familie.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Termin
import de.evmenix.familie.ui.theme.famBlau
import de.evmenix.familie.ui.theme.karte
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise

private val INNEN = 14.dp

@Composable
private fun SperreSchalter(sitzung: Sitzung) {
    // Read once, so the click branch, the semantics state and the Switch all reflect the same
    // value in this composition.
    val an = sitzung.sperreAn
    // The whole row acts as the toggle, with a height of at least 48 dp for touch. Turning it off
    // goes through sperreAusschalten(), while turning it on only sets sperreAn.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable { if (an) sitzung.sperreAusschalten() else sitzung.sperreAn = true }
            .semantics(mergeDescendants = true) {
                // Merged semantics make screen readers announce the row as one switch, with its
                // on/off state taken from the same value the click uses.
                role = Role.Switch
                toggleableState = ToggleableState(an)
            }
            .padding(horizontal = INNEN, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.sperre_schalter), modifier = Modifier.weight(1f), color = tinte, style = MaterialTheme.typography.bodyLarge)
        Switch(
            checked = an, onCheckedChange = null, // Klick regiert die ganze Zeile
            colors = SwitchDefaults.colors(checkedTrackColor = famBlau, uncheckedThumbColor = tinteLeise, uncheckedBorderColor = tinteLeise),
        )
    }
}

/** Leiser Hinweistext zum Notruf. */
@Composable
fun Notruf() {
    Text(
        stringResource(R.string.notruf),
        modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
        color = tinteLeise,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Bottom-Sheet zu einem Termin. */
@Composable
private fun TerminBlatt(sitzung: Sitzung, falltitel: String, termin: Termin, onZu: () -> Unit, onZiel: (String) -> Unit) {
    // The sheet opens fully expanded with no drag handle, and dismissing it calls onZu.
    ModalBottomSheet(
        onDismissRequest = onZu,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        containerColor = karte,
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        // Passes the sheet's column scope (this) on to the content builder.
        terminBlattInhalt(termin, sitzung, falltitel, onZiel, onZu, this)
    }
}
