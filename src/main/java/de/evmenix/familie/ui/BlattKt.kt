package de.evmenix.familie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Start
import de.evmenix.familie.daten.Startregeln
import de.evmenix.familie.ui.theme.flaecheGefuellt
import de.evmenix.familie.ui.theme.kartenlinie
import de.evmenix.familie.ui.theme.kopfFamilie
import de.evmenix.familie.ui.theme.kopfFamilieSchrift
import de.evmenix.familie.ui.theme.kopfUmgang
import de.evmenix.familie.ui.theme.kopfUmgangSchrift
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise

/**
 * Shared by the head and every row so their content lines up on the left.
 */
private val INNEN = 14.dp

/** Karte mit farbigem Kopf nach [ton] (Titel + optionale Unterzeile), darunter die Zeilen. */
@Composable
private fun Block(titel: String, unter: String?, ansage: String, ton: Startregeln.Ton, zeilen: @Composable () -> Unit) {
    val (flaeche, schrift) = when (ton) {
        Startregeln.Ton.Umgang -> kopfUmgang to kopfUmgangSchrift
        Startregeln.Ton.Familienhilfe -> kopfFamilie to kopfFamilieSchrift
        // Neutral falls back to the filled surface with normal ink.
        Startregeln.Ton.Neutral -> flaecheGefuellt to tinte
    }
    ZeilenKarte {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(flaeche)
                .heightIn(min = 48.dp)
                .padding(horizontal = INNEN, vertical = 10.dp)
                // Der Kopf wird als eine Überschrift mit der Ansage vorgelesen.
                .semantics(mergeDescendants = true) { heading(); contentDescription = ansage },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(titel, color = schrift, style = MaterialTheme.typography.titleMedium)
            // Only null hides the subline; an empty string still adds an empty text row.
            if (unter != null) {
                Text(unter, color = tinteLeise, style = MaterialTheme.typography.bodyMedium)
            }
        }
        HorizontalDivider(color = kartenlinie)
        zeilen()
    }
}

/** Kontaktdaten + Verfügbarkeit; die Verfügbarkeit nur, wenn Startregeln sie für die Fälle vorsieht. */
@Composable
private fun startBlattKontakte(
    start: Start,
    onKlick: (fall: Int?, route: String) -> Unit,
) {
    Zeile(
        titel = stringResource(R.string.kontaktdaten),
        onKlick = { onKlick(null, "kontakt") },
        symbol = R.drawable.ic_person,
        beschreibung = stringResource(R.string.kontakt_unter),
        innen = INNEN,
    )
    // The divider sits inside the check, so no stray line is left below the contact row when
    // availability is hidden.
    if (Startregeln.mitVerfuegbarkeit(start.faelle)) {
        Linie()
        // The case is looked up from start.faelle at tap time. A null case opens "zeit_wahl" so
        // one can be picked; otherwise "zeit" opens for that case.
        Zeile(
            titel = stringResource(R.string.verfuegbarkeit),
            onKlick = {
                val fall = Startregeln.verfuegbarkeitFall(start.faelle)
                onKlick(fall, if (fall != null) "zeit" else "zeit_wahl")
            },
            symbol = R.drawable.ic_uhr,
            beschreibung = stringResource(R.string.zeit_haben),
            innen = INNEN,
        )
    }
}

/** Sperre-Schalter und die Abmelden-Zeile; das Antippen setzt [abfragen]. */
@Composable
private fun abmeldeZeile(sitzung: Sitzung, abfragen: MutableState<Boolean>) {
    SperreSchalter(sitzung)
    Linie()
    Zeile(
        titel = stringResource(R.string.abmelden),
        onKlick = { abfragen.value = true },
        innen = INNEN,
    )
}

private fun abmeldenBestaetigt(sitzung: Sitzung, abfragen: MutableState<Boolean>) {
    // The question is cleared before the session ends, so the confirmation is already closed even
    // if abmelden throws.
    abfragen.value = false
    sitzung.abmelden()
}

private fun schliessen(zustand: MutableState<Boolean>) {
    zustand.value = false
}
