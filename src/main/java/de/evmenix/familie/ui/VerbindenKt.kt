package de.evmenix.familie.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.MeStand
import de.evmenix.familie.daten.MeZeichen
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.ui.theme.kartenlinie
import de.evmenix.familie.ui.theme.tinte
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Schrift, in der der me-Code angezeigt wird.
private val CODE_SCHRIFT = TextStyle(fontFamily = FontFamily.Monospace)

// Inhalt des me-Blocks im Verbinden-Bildschirm: eigener Code, Teilen,
// Code eintippen, QR zeigen und neuen Code vergeben.
@Composable
private fun ColumnScope.MeBlock(
    sitzung: Sitzung,
    onEinrichten: () -> Unit,
    stand: MeStand?,
    context: Context,
    onZeigen: () -> Unit,
    eintippen: MutableState<Boolean>,
    neu: MutableState<Boolean>,
    fehler: MutableState<String?>,
) {
    Text(
        stringResource(R.string.me_block_titel),
        style = MaterialTheme.typography.titleMedium,
        color = tinte,
        modifier = Modifier.semantics { heading() },
    )
    if (!sitzung.meDa) {
        // Noch kein me-Code: erst einmal einrichten.
        Satz(stringResource(R.string.me_einrichten_satz), color = tinte)
        Hauptknopf(stringResource(R.string.me_einrichten), onClick = onEinrichten, modifier = Modifier.fillMaxWidth())
        // Until a me-code exists, only the set-up prompt is shown: sharing, typing a code, the QR
        // code, a new code and the error message all stay hidden.
        return
    }

    // Der Code; sein Ansagetext liest die Ziffern einzeln vor,
    // ungruppiert.
    val code = stand?.anzeige.orEmpty()
    // A null stand or a blank display text shows the loading loop instead of the code.
    if (code.isNotBlank()) {
        Text(
            code,
            style = CODE_SCHRIFT,
            color = tinte,
            modifier = Modifier.semantics {
                // Each character of MeZeichen.ziffern(code) is separated by a space, so a result
                // of "4711" is announced as "4 7 1 1" instead of as one number.
                contentDescription =
                    MeZeichen.ziffern(code)
                        .toCharArray().joinToString(" ")
            },
        )
    } else EvmenixSchleife()
    Satz(stringResource(R.string.me_block_satz), color = tinte)
    val schickTitel = stringResource(R.string.me_code_schicken)
    // The share text is built even for an empty code, but the share button below is disabled then,
    // so it is never sent.
    val schickText = stringResource(R.string.me_teilen_text, code, ladeAdresse(sitzung))
    val schicken = {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, schickText)
            }
            context.startActivity(Intent.createChooser(intent, schickTitel))
    }
    // Enabled only while a code is displayed, matching the check above.
    Hauptknopf(schickTitel, onClick = schicken, modifier = Modifier.fillMaxWidth(), enabled = code.isNotBlank())
    HorizontalDivider(color = kartenlinie)
    Zeile(
        stringResource(R.string.me_code_eintippen),
        onClick = { eintippen.value = true },
        icon = R.drawable.ic_eltern,
        unterzeile = stringResource(R.string.me_code_eintippen_unter),
    )
    HorizontalDivider(color = kartenlinie)
    Zeile(
        stringResource(R.string.me_qr_zeigen),
        onClick = onZeigen,
        unterzeile = stringResource(R.string.me_qr_zeigen_unter),
    )
    HorizontalDivider(color = kartenlinie)
    Zeile(
        stringResource(R.string.me_neu),
        onClick = { neu.value = true },
        unterzeile = stringResource(R.string.me_neu_unter),
    )
    // An error message appears only while fehler is non-null, below all rows.
    fehler.value?.let { Meldung(fehlerSatz(it)) }
}

// Rückfrage, bevor ein neuer me-Code vergeben wird.
@Composable
private fun MeNeuDialog(
    scope: CoroutineScope,
    sitzung: Sitzung,
    neu: MutableState<Boolean>,
    fehler: MutableState<String?>,
) {
    AlertDialog(
        onDismissRequest = { neu.value = false },
        title = { Text(stringResource(R.string.me_neu_dialog_titel)) },
        text = { Text(stringResource(R.string.me_neu_dialog_text)) },
        confirmButton = {
            TextButton(
                onClick = {
                    neu.value = false
                    scope.launch {
                        try {
                            sitzung.meNeuVergeben()
                        } catch (e: Exception) {
                            // The failure is shown by MeBlock through the shared fehler state.
                            fehler.value = e.message
                        }
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.me_neu)) }
        },
        dismissButton = {
            TextButton(
                onClick = { neu.value = false },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

/**
 * Der Link, den „Code schicken“ mit verschickt.
 */
private fun ladeAdresse(sitzung: Sitzung): String =
    "https://app.example/me"
