package de.evmenix.familie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.MeAusgang
import de.evmenix.familie.daten.MeStand
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.ui.theme.getTinte
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Inhalt des Kastens fuer die ausgehende Anfrage, je nach ihrem Stand:
 * "wartet", "angenommen" oder nicht angenommen.
 */
@Composable
private fun ColumnScope.meAnfragenInhalt(
    ausgang: MeAusgang,
    scope: CoroutineScope,
    sitzung: Sitzung,
    setAnfragenVorhanden: (Boolean) -> Unit,
) {
    // Only exact matches count: any other stand, including an unknown or misspelled one, falls to
    // the not-accepted branch.
    when (ausgang.stand) {
        "wartet" -> {
            Text(
                stringResource(R.string.me_wartet),
                style = MaterialTheme.typography.titleSmall,
                color = getTinte(),
                modifier = Modifier.semantics { heading() },
            )
            Satz(stringResource(R.string.me_wartet_satz), tint = getTinte())
            // At least 48dp high so the text button keeps the minimum touch target.
            TextButton(
                onClick = { scope.launch { anfrageSenden(sitzung, ausgang) } },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.me_abbrechen)) }
        }
        "angenommen" -> {
            // The observer below runs only while stand is "angenommen"; once this branch leaves
            // the composition, Compose cancels it.
            Bestaetigung(stringResource(R.string.me_angenommen))
            // Laeuft neu an, sobald sich die Id der Anfrage aendert.
            LaunchedEffect(ausgang.id) { anfrageBeobachten(sitzung, ausgang) }
        }
        else -> {
            Hinweisflaeche(
                stringResource(R.string.me_nicht_angenommen),
                icon = {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        tint = getTinte(),
                        modifier = Modifier.groesseWeiche(30.dp),
                    )
                },
            )
            // setAnfragenVorhanden(true) runs right after launch returns, without waiting for
            // anfrageNeu, so the flag is set even if that call fails.
            Zweitknopf(
                label = stringResource(R.string.me_neu_eintippen),
                onClick = {
                    scope.launch { anfrageNeu(sitzung, ausgang) }
                    setAnfragenVorhanden(true)
                },
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(
                onClick = { scope.launch { anfrageAbbrechen(sitzung, ausgang) } },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.me_abbrechen)) }
        }
    }
}

/**
 * Two ways to join: typing a code, which opens CodeEintippenBlatt, or scanning a QR code through
 * onQr.
 */
@Composable
fun VerbindenBlock(
    sitzung: Sitzung,
    onQr: () -> Unit,
    onAngaben: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when VerbindenBlock leaves the composition, so a
    // pending request call can be cut off.
    val scope = rememberCoroutineScope()

    // Plain remember, not rememberSaveable: these flags and the message reset when the activity is
    // recreated, e.g. on rotation.
    var zeigeCode by remember { mutableStateOf(false) }
    var zeigeAlert by remember { mutableStateOf(false) }
    var alertNachricht by remember { mutableStateOf<String?>(null) }

    val me = sitzung.me

    Kasten {
        besitznVerbinden(sitzung, onAngaben)

        // This extra sentence is shown only to users whose stand is AUSSEN.
        if (me == MeStand.AUSSEN) {
            Satz(
                text = stringResource(R.string.verbinden_namens_pruefung),
                tint = getTinte(),
            )
        }

        // Filled only after a failed upload; nothing here clears it again while the block stays
        // composed.
        alertNachricht?.let { Satz(it, tint = getTinte()) }

        // --- Weg 1: Code selber eintippen -----------------------------------
        Text(
            stringResource(R.string.verbinden_code_titel),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() },
        )
        Satz(stringResource(R.string.verbinden_code_satz), tint = getTinte())
        AktionsZeile(
            icon = Icons.Default.PushPin,
            headlineText = stringResource(R.string.verbinden_code_sperrt),
            actionText = stringResource(R.string.verbinden_code_eintippen),
            onClick = { zeigeCode = true },
        )

        // --- Weg 2: Unter Nachbarn verbinden (QR) ---------------------------
        Text(
            stringResource(R.string.verbinden_qr_titel),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() },
        )
        Satz(stringResource(R.string.verbinden_qr_satz), tint = getTinte())
        AktionsZeile(
            icon = Icons.Default.QrCodeScanner,
            headlineText = stringResource(R.string.join_qr_pipeline),
            actionText = stringResource(R.string.verbinden_qr_scannen),
            onClick = onQr,
        )
    }

    // Composed outside Kasten so the sheet is not laid out inside its column; closing it clears
    // zeigeCode.
    if (zeigeCode) {
        CodeEintippenBlatt(sitzung) { zeigeCode = false }
    }

    if (zeigeAlert) {
        AlertDialog(
            onDismissRequest = { zeigeAlert = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        zeigeAlert = false
                        scope.launch {
                            if (!sperreAn(sitzung, sitzung.profil, "")) {
                                alertNachricht = "Die Sperre konnte von dieser Sitzung aus nicht hochgeladen werden. Prüfe, ob von diesem Gerät aus eine Anfrage nach einem Familienbeitritt läuft."
                            }
                        }
                    },
                ) { Text(stringResource(R.string.dashboard_sperre_aufheben_bestaetigen)) }
            },
            dismissButton = {
                TextButton(onClick = { zeigeAlert = false }) { Text(stringResource(R.string.aktion_abbrechen)) }
            },
            title = { Text(stringResource(R.string.dashboard_sperre_aufheben_titel)) },
            text = { Text(stringResource(R.string.dashboard_sperre_aufheben_text)) },
        )
    }
}
