package de.evmenix.familie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.FallBlatt
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Termin
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import de.evmenix.familie.ui.theme.warnen

/**
 * Inhalt des Kastens für den nächsten Termin: die Angaben zum Termin als
 * eine vorgelesene Einheit, darunter die Knöpfe.
 */
@Composable
internal fun ColumnScope.NaechsterTerminInhalt(
    termin: Termin,
    sitzung: Sitzung,
    fall: FallBlatt,
    aktion: (String, Termin) -> Unit,
) {
    // mergeDescendants makes the texts below a single focus stop that reads termin.ansage. The
    // buttons sit outside this column so each stays reachable on its own.
    Column(
        Modifier.semantics(mergeDescendants = true) {
            naechsterTerminBeschreibung(termin)
        },
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            stringResource(R.string.naechster_titel),
            color = tinteLeise,
            style = MaterialTheme.typography.labelMedium,
        )

        Text(
            termin.tagZeile,
            color = tinte,
            style = MaterialTheme.typography.headlineSmall,
        )
        // If both values are blank, an empty line is still shown.
        Text(
            // Zeit und Art, leere Angaben fallen weg.
            listOf(termin.zeit, termin.art).filter { it.isNotBlank() }.joinToString(" · "),
            color = tinte,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (termin.ort.isNotBlank()) {
            Text(
                stringResource(R.string.ort, termin.ort),
                color = tinteLeise,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Marken(termin)
    }

    TerminKnoepfe(sitzung, fall.kopf.titel, termin, aktion)
}

/**
 * Die Knöpfe unter dem Termin.
 */
@Composable
private fun TerminKnoepfe(
    sitzung: Sitzung,
    fallName: String,
    termin: Termin,
    aktion: (String, Termin) -> Unit,
) {
    // The context is read here during composition, because the click handler cannot read
    // composition locals.
    val context = LocalContext.current

    // This flag is only cleared by a later successful calendar attempt.
    var kalenderWortHoert by remember { mutableStateOf(false) }

    // FlowRow: passen die Knöpfe nicht nebeneinander, bricht der zweite in
    // die nächste Zeile um.
    if (!termin.absagbar && !termin.kalender) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (termin.absagbar) {
            Zweitknopf(
                stringResource(R.string.ich_kann_nicht),
                { aktion("absage", termin) },
            )
        }
        // The calendar button also needs a date and a start time. Without them it is left out even
        // when kalender is set, and the row can stay empty.
        if (termin.kalender && termin.isoDatum.isNotBlank() && termin.isoStart.isNotBlank()) {
            Zweitknopf(
                stringResource(R.string.in_den_kalender),
                {
                    // inDenKalender reports success, so the hint shows only after a failed attempt
                    // and a later success hides it again.
                    kalenderWortHoert = !inDenKalender(context, termin, sitzung.traeger)
                },
                icon = R.drawable.ic_termine,
            )
        }
    }

    // Hinweis, wenn der Eintrag in den Kalender nicht gelungen ist.
    if (kalenderWortHoert) {
        Satz(
            stringResource(R.string.kalender_fehlt),
            wirkt = tinte,
            wort = true,
        )
    }
}

/**
 * Farbige Kante links am Termin, sobald er Abweichungen hat.
 */
private fun Modifier.abweichungsKante(t: Termin): Modifier =
    if (t.abweichungen.isEmpty()) this else this.then(Modifier.drawBehindKante())

private fun Modifier.drawBehindKante(): Modifier =
    this.then(
        Modifier
            .background(warnen, RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp))
            .padding(start = 3.dp)
    )

/**
 * Vorlesetext für den ganzen Block des nächsten Termins.
 */
private fun SemanticsPropertyReceiver.naechsterTerminBeschreibung(termin: Termin) {
    // The spoken text comes from termin.ansage, not from the visible lines, so both must be kept
    // in step.
    contentDescription = termin.ansage
}
