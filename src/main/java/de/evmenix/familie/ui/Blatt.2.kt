package de.evmenix.familie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.OhneFachstelleAn
import de.evmenix.familie.ui.theme.karte
import de.evmenix.familie.ui.theme.kartenForm
import de.evmenix.familie.ui.theme.kartenlinie
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.trennlinie
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

// This part of the Blatt screen holds the composables for the no-connection notice,
// the standby time row, the card wrapper and the divider line.
@Composable
private fun ColumnScope.KeineVerbindung(fehlerKey: String, onErneut: () -> Unit) {
    // Only the keys "kein_netz" and "adresse" get the titled no-connection text. Every other key
    // is turned into a message by fehlerSatz.
    if (fehlerKey == "kein_netz" || fehlerKey == "adresse") {
        Text(
            stringResource(R.string.keine_verbindung_titel),
            style = MaterialTheme.typography.titleMedium,
            color = tinte,
            // Titel als Überschrift markiert.
            modifier = Modifier.semantics { heading() },
        )
        Satz(
            stringResource(
                if (OhneFachstelleAn.an) R.string.keine_verbindung_text_ohne
                else R.string.keine_verbindung_text,
            ),
            Modifier,
            tinte,
            true,
        )
    } else {
        Meldung(fehlerSatz(fehlerKey))
    }
    // The retry button appears in both branches.
    Zweitknopf(stringResource(R.string.erneut), onKlick = onErneut, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun StandZeile(zeitpunkt: Long) {
    val heute = LocalDate.now()
    // Both this check and the SimpleDateFormat below use the device's default time zone, so they
    // agree on what counts as today. A time from today shows just "HH:mm"; any other day also
    // shows day and month.
    val muster = if (
        Instant.ofEpochMilli(zeitpunkt).atZone(ZoneId.systemDefault()).toLocalDate() == heute
    ) {
        "HH:mm"
    } else {
        "dd.MM., HH:mm"
    }
    // Locale.GERMANY keeps the output format fixed whatever the device language is.
    val zeit = SimpleDateFormat(muster, Locale.GERMANY).format(Date(zeitpunkt))
    Hinweisflaeche(null) {
        Satz(stringResource(R.string.ohne_netz_stand, zeit), Modifier, tinte, true)
    }
}

// --- Bausteine ---------------------------------------------------------------

@Composable
private fun ZeilenKarte(inhalt: @Composable () -> Unit) {
    // The clip comes before the background and border, so the content is cut to the card shape as
    // well.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(kartenForm)
            .background(karte, kartenForm)
            .border(1.dp, kartenlinie, kartenForm),
    ) { inhalt() }
}

@Composable
private fun Linie() = HorizontalDivider(color = trennlinie)
