package de.evmenix.familie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Termin
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise

// Content of the termin bottom sheet: the title, the time and kind line,
// the location, the markers, and the action buttons.
@Composable
fun ColumnScope.TerminBlatt(
    termin: Termin, sitzung: Sitzung, zeige: String,
    zumKalender: (String) -> Unit, inGraz: () -> Unit,
) {
    // The insets and the 20 dp padding sit inside the scroll, so the last button can scroll clear
    // of the navigation bar instead of being covered.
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
            Text(
                termin.tagZeile, color = tinte, style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.semantics { heading() })

            // Time and kind on one line, blank parts left out
            Text(
                listOf(termin.zeit, termin.art)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = tinte, style = MaterialTheme.typography.bodyLarge
            )
            // A blank location leaves out the whole line, so no empty "ort" label is shown.
            if (termin.ort.isNotBlank()) {
                Text(
                    stringResource(R.string.ort, termin.ort), color = tinteLeise,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Placed inside the merged header, so the markers belong to the same announcement.
            Marken(termin)
        }

        // The callback's second value is dropped; only the first string is passed on to
        // zumKalender.
        TerminKnoepfe(sitzung, zeige, termin) { z, _ -> zumKalender(z) }

        // The minimum height keeps the button's touch target at least 48 dp tall.
        TextButton(inGraz, Modifier.heightIn(min = 48.dp)) {
            Text(stringResource(R.string.guru_label))
        }
    }
}
