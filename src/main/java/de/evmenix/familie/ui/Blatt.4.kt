package de.evmenix.familie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Einladung
import de.evmenix.familie.daten.FallKurz
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Startregeln
import de.evmenix.familie.ui.theme.tinte
import kotlinx.coroutines.launch

private val INNEN = 14.dp

// Die Einladung: je nach Stand den Code zeigen, eine neue erzeugen oder warten.
@Composable
private fun EinladungBlock(
    sitzung: Sitzung,
    kurz: FallKurz,
    einladung: Einladung,
) {
    val titel = stringResource(R.string.eltern_titel)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are remembered without keys, so they keep their values when sitzung or kurz change. In
    // this block erzeugt is only ever set to true, so after a successful creation both create
    // buttons stay disabled.
    var erzeugt by remember { mutableStateOf(false) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Keyed on scope, sitzung and kurz, so the lambda is rebuilt when the session or case changes.
    // It reads erzeugt through state at call time, so the guard sees the current value, not the
    // one from when it was remembered.
    val erzeugen = remember(scope, sitzung, kurz) {
        {
            if (!erzeugt) {
                scope.launch { einladungErzeugen(sitzung, kurz, { erzeugt = true }, { fehler = it }) }
            }
            // An explicit Unit keeps the lambda typed () -> Unit, which matches the buttons'
            // onClick.
            Unit
        }
    }
    Block(titel, null, titel, Startregeln.Ton.Neutral) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(INNEN),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Any stand other than the three named values, including an unknown one, falls through
            // to the create button.
            when (einladung.stand) {
                // Liegt bei der Familie, die Uhr läuft.
                "offen" -> {
                    Text(
                        stringResource(R.string.einladung_titel),
                        style = MaterialTheme.typography.titleSmall,
                        color = tinte,
                        modifier = Modifier.semantics { heading() },
                    )
                    // Der Code, in zwei Gruppen geteilt.
                    val codeText = einladung.code.take(3) + " " + einladung.code.drop(3)
                    Text(
                        text = codeText,
                        style = TextStyle(
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 30.sp,
                            letterSpacing = 3.sp,
                        ),
                        color = tinte,
                        modifier = Modifier.semantics {
                            // Screen readers get this text instead of the spaced code.
                            contentDescription = codeVorlesen(einladung)
                        },
                    )
                    // Computed once so the sentence below and the share text show the same
                    // deadline.
                    val bis = wannText(einladung.bis)
                    Satz(stringResource(R.string.einladung_bis, bis), farbe = tinte)
                    Satz(stringResource(R.string.einladung_schicken_satz), farbe = tinte)
                    val schicken = stringResource(R.string.einladung_schicken)
                    val text = stringResource(
                        R.string.einladung_teilen_text,
                        sitzung.vorname.trim().ifBlank {
                            stringResource(R.string.eltern_anderer)
                        },
                        sitzung.ladeLink,
                        codeText,
                        bis,
                    )
                    Hauptknopf(schicken, onClick = {
                        shareInvitation(context, schicken, text)
                    }, modifier = Modifier.fillMaxWidth())
                    Satz(stringResource(R.string.einladung_wartet))
                }
                // Angekommen, wartet auf das Ja der Familie.
                "wartet" -> Satz(stringResource(R.string.einladung_wartet), farbe = tinte)
                // Nicht angenommen: eine neue Einladung anbieten.
                "nicht_angenommen" -> {
                    Hinweisflaeche(null) {
                        KeinZugriff(
                            tonsatz = R.string.geloescht_neutral,
                            groesse = 22.dp,
                        )
                    }
                    Zweitknopf(
                        stringResource(R.string.einladung_neu),
                        onClick = erzeugen,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !erzeugt,
                    )
                    Satz(stringResource(R.string.einladung_frist_allein))
                }
                // Keine Einladung: ein Knopf macht eine.
                else -> {
                    Satz(stringResource(R.string.start_ohne_satz), farbe = tinte)
                    Hauptknopf(
                        stringResource(R.string.einladung_erzeugen),
                        onClick = erzeugen,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !erzeugt,
                    )
                    Satz(stringResource(R.string.einladung_frist_allein))
                }
            }
            // An error shows under every state, not just the one that triggered it.
            fehler?.let { Meldung(fehlerSatz(it)) }
            Satz(stringResource(R.string.schutz_hinweis))
        }
    }
}
