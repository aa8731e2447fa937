package de.evmenix.familie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.FallBlatt
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Startregeln
import de.evmenix.familie.daten.Termin
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise
import de.evmenix.familie.ui.theme.trennlinie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun TermineSeite(
    blatt: FallBlatt?,
    kopf: Startregeln.Kopf?,
    sitzung: Sitzung,
    zurueck: () -> Unit,
    naechsterSchritt: (String, Termin) -> Unit,
    terminAuswahl: MutableState<Termin?>,
    rueckmeldung: MutableState<Any?>,
    rueckmeldungSchritt: (String, Termin) -> Unit,
    ergebnis: MutableState<Ergebnis?>,
    nutzeki: Int,
    scope: CoroutineScope,
) {
    ZurueckKnopf(zurueck)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = kopf?.titel ?: blatt?.kopf?.titel.orEmpty(),
            style = MaterialTheme.typography.titleLarge,
            color = tinte,
            modifier = Modifier.semantics { heading() },
        )
        (kopf?.unter)?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = tinteLeise)
        }
    }

    if (blatt == null) {
        val fehler = sitzung.ladeFehler
        // A spinner shows while loading and also before any error is known. The retry screen
        // appears only once loading has stopped with an error, and it restarts ladeSitzung in the
        // given scope.
        if (sitzung.laedt || fehler == null) {
            Laedt()
        } else {
            KeineVerbindung(
                fehler,
                { scope.launch { ladeSitzung(sitzung, nutzeki) } },
            )
        }
        // Nothing below renders without a sheet, and past this point blatt is known to be
        // non-null.
        return
    }

    sitzung.fallStand?.let { StandZeile(it) }

    // Ohne älteren Stand erscheint der Ladefehler hier; liegt einer vor, steht die Zeile oben schon.
    if (sitzung.fallStand == null && sitzung.ladeFehler != null && !sitzung.laedt) {
        Meldung(fehlerSatz(sitzung.ladeFehler))
    }

    ergebnisWert(ergebnis)?.let { e ->
        if (e.ok) Bestaetigung(e.satz)
        else Meldung(handlungsFehler(e, R.string.umplanung_ohne_netz))
    }

    if (blatt.umplanungen.isNotEmpty()) {
        Hinweisflaeche(stringResource(R.string.rueckmeldung_titel)) {
            rueckmeldungsInhalt(blatt, rueckmeldungSchritt, rueckmeldung, this)
        }
    }

    val naechster = blatt.naechster
    if (naechster == null) {
        Leerzustand(stringResource(R.string.leer_keine_termine))
    } else {
        NaechsterTermin(sitzung, blatt, naechster, naechsterSchritt)
    }

    val weitere = blatt.weitere
    // The section shows whenever there is a next appointment, even with no further ones. With
    // neither, only the no-appointments notice above appears.
    if (weitere.isNotEmpty() || naechster != null) {
        Abschnitt(stringResource(R.string.weitere_titel))
        if (weitere.isEmpty()) {
            Leerzustand(stringResource(R.string.leer_nach_naechstem))
        } else {
            Column(verticalArrangement = Arrangement.Top) {
                weitere.forEachIndexed { index, termin ->
                    if (index > 0) {
                        // Dividers go only between rows, never above the first.
                        HorizontalDivider(color = trennlinie)
                    }
                    // Vorschläge sind nicht antippbar.
                    TerminZeile(
                        termin,
                        if (termin.istVorschlag) {
                            null
                        } else {
                            // remember keeps one callback instance per termin across
                            // recompositions, so TerminZeile does not receive a new lambda each
                            // time.
                            remember(termin) { { terminWaehlen(termin, terminAuswahl) } }
                        },
                    )
                }
            }
        }
    }

    // Earlier appointments are listed only when no older state is present.
    if (sitzung.fallStand == null) {
        Fruehere(blatt)
    }
}
