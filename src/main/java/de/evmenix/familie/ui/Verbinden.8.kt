package de.evmenix.familie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.evmenix.familie.ui.theme.tinte
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Inhalt des Geburtsdatum-Dialogs: der Picker mit dem gewählten Datum
 * (dd.MM.yyyy) als Überschrift.
 */
@Composable
private fun ColumnScope.GeburtsdatumDatePicker(
    state: DatePickerState,
    offset: ZoneOffset,
) {
    // The picker reports no selection as null, so gewaehlt stays null and the headline shows the
    // dash.
    val gewaehlt = state.selectedDateMillis?.let {
        // The date depends on offset: an instant at 00:00 UTC, read at offset -01:00, is 23:00 on
        // the previous day.
        Instant.ofEpochMilli(it).atZone(offset).toLocalDate()
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }
    // With showModeToggle the user can also type the date instead of picking it.
    DatePicker(
        state = state,
        title = {
            Text(
                text = "Geburtsdatum",
                modifier = Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp),
            )
        },
        headline = {
            // Ohne Auswahl steht ein Gedankenstrich.
            Text(
                text = gewaehlt ?: "–",
                color = tinte,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(start = 24.dp, bottom = 8.dp),
            )
        },
        showModeToggle = true,
    )
}
