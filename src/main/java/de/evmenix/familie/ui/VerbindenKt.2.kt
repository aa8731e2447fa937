package de.evmenix.familie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.MeAnfrage
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.tinte

@Composable
fun AnfrageKarte(sitzung: Sitzung, anfrage: MeAnfrage) {
    val scope = rememberCoroutineScope()
    // Schritt 1 fragt, ob man die Person kennt; erst Schritt 2 stellt die eigentliche Frage.
    var schritt by rememberSaveable(anfrage.id) { mutableIntStateOf(1) }
    var sendet by remember { mutableStateOf(false) }
    var fehler by remember { mutableStateOf<String?>(null) }
    var offen by remember { mutableStateOf<String?>(null) }
    val fachstelle = anfrage.art == "fachstelle"
    // Ein offener Hinweis ersetzt die ganze Karte.
    val frage = offen
    if (frage != null) {
        Kasten { Satz(frage) }
        // Returning early skips the Column, so no buttons or spinner are composed while the hint
        // is shown.
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.dp, famBlauGedrueckt, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (schritt == 1) {
            Text(
                stringResource(R.string.me_kennen_titel, anfrage.name),
                style = MaterialTheme.typography.titleLarge,
                color = tinte,
                modifier = Modifier.semantics { heading() },
            )
            if (fachstelle) {
                // A blank value skips the line rather than filling the text with an empty name.
                if (anfrage.zusatz.isNotBlank()) {
                    Satz(stringResource(R.string.me_fachstelle, anfrage.zusatz), Modifier, tinte)
                }
                Satz(stringResource(R.string.me_begleiteter_umgang), Modifier, tinte)
            } else {
                // A blank date skips the line instead of showing an empty date.
                if (anfrage.geburtsdatum.isNotBlank()) {
                    Satz(stringResource(R.string.me_geboren, anfrage.geburtsdatum), Modifier, tinte)
                }
                Satz(stringResource(R.string.me_kennen_satz, anfrage.name), Modifier, tinte)
                Satz(stringResource(R.string.me_selbst_angaben))
            }
            Hauptknopf(
                stringResource(R.string.me_ja_kenne),
                { schritt = 2 },
                Modifier.fillMaxWidth(),
                aktiv = !sendet,
            )
            Zweitknopf(
                stringResource(R.string.me_nein_kenne),
                {
                    // Only this "not known" answer passes onHinweis, so only it can replace the
                    // card with a hint.
                    antwortSenden(
                        scope, sitzung, anfrage, fachstelle, false, null,
                        onStart = { sendet = true; fehler = null },
                        onEnde = { sendet = false },
                        onFehler = { fehler = it },
                        onHinweis = { offen = it },
                    )
                },
                Modifier.fillMaxWidth(),
                aktiv = !sendet,
            )
        } else {
            if (fachstelle) {
                // Without a name for the Fachstelle, the title text without a placeholder is used.
                val ueberschrift = if (anfrage.zusatz.isNotBlank()) {
                    stringResource(R.string.me_fachstelle_titel, anfrage.zusatz)
                } else {
                    stringResource(R.string.me_fachstelle_titel_ohne)
                }
                Text(
                    ueberschrift,
                    style = MaterialTheme.typography.titleLarge,
                    color = tinte,
                    modifier = Modifier.semantics { heading() },
                )
                Satz(stringResource(R.string.me_fachstelle_satz, anfrage.name), Modifier, tinte)
                // Both must hold. A null start counts as not set, so the hint is skipped.
                if (sitzung.seite == Sitzung.Seite.Drin &&
                    sitzung.start?.ohneFachstelle == true
                ) {
                    Hinweisflaeche(null) { Absatztext(stringResource(R.string.me_inhalte_behutsam)) }
                }
                Hauptknopf(
                    stringResource(R.string.karte_ja),
                    {
                        // The literal true matches fachstelle, since this branch is only reached
                        // when it is set.
                        antwortSenden(
                            scope, sitzung, anfrage, true, true, null,
                            onStart = { sendet = true; fehler = null },
                            onEnde = { sendet = false },
                            onFehler = { fehler = it },
                        )
                    },
                    Modifier.fillMaxWidth(),
                    aktiv = !sendet,
                )
                Zweitknopf(
                    stringResource(R.string.karte_nein),
                    {
                        antwortSenden(
                            scope, sitzung, anfrage, true, false, null,
                            onStart = { sendet = true; fehler = null },
                            onEnde = { sendet = false },
                            onFehler = { fehler = it },
                        )
                    },
                    Modifier.fillMaxWidth(),
                    aktiv = !sendet,
                )
            } else if (sitzung.ueberFachstelle) {
                // Über eine Fachstelle verbunden: hier gibt es nur das Nein.
                Satz(stringResource(R.string.me_ueber_fachstelle), Modifier, tinte, true)
                Zweitknopf(
                    stringResource(R.string.karte_nein),
                    {
                        // The answer is sent as a non-Fachstelle "no", the same as the plain "no"
                        // below.
                        antwortSenden(
                            scope, sitzung, anfrage, false, false, null,
                            onStart = { sendet = true; fehler = null },
                            onEnde = { sendet = false },
                            onFehler = { fehler = it },
                        )
                    },
                    Modifier.fillMaxWidth(),
                    aktiv = !sendet,
                )
            } else {
                Text(
                    stringResource(R.string.me_schreiben_titel, anfrage.name),
                    style = MaterialTheme.typography.titleLarge,
                    color = tinte,
                    modifier = Modifier.semantics { heading() },
                )
                Satz(stringResource(R.string.me_schreiben_satz, anfrage.name), Modifier, tinte)
                Satz(stringResource(R.string.me_niemand_liest), Modifier, tinte)
                Hauptknopf(
                    stringResource(R.string.karte_ja),
                    {
                        antwortSenden(
                            scope, sitzung, anfrage, false, true, null,
                            onStart = { sendet = true; fehler = null },
                            onEnde = { sendet = false },
                            onFehler = { fehler = it },
                        )
                    },
                    Modifier.fillMaxWidth(),
                    aktiv = !sendet,
                )
                Zweitknopf(
                    stringResource(R.string.karte_nein),
                    {
                        antwortSenden(
                            scope, sitzung, anfrage, false, false, null,
                            onStart = { sendet = true; fehler = null },
                            onEnde = { sendet = false },
                            onFehler = { fehler = it },
                        )
                    },
                    Modifier.fillMaxWidth(),
                    aktiv = !sendet,
                )
                Satz(stringResource(R.string.me_nein_satz, anfrage.name))
                Hinweisflaeche(null) { Absatztext(stringResource(R.string.me_nicht_beitreten)) }
            }
        }
        // The spinner is shown below whichever step is active and disappears when onEnde clears
        // the flag.
        if (sendet) {
            EvmenixSchleife()
        }
        // The raw error is mapped through fehlerSatz before display, and nothing is shown while it
        // is null.
        fehler?.let { Meldung(fehlerSatz(it)) }
    }
}
