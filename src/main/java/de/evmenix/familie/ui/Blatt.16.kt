package de.evmenix.familie.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.CalendarContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Hinweise
import de.evmenix.familie.daten.Pruefung
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Termin
import de.evmenix.familie.ui.theme.karte
import java.time.ZoneId

@Composable
private fun SideEffectZurueck(onZurueck: () -> Unit) {
    // LaunchedEffect(Unit) runs onZurueck once, when this first enters composition. A direct call
    // here would repeat on every recomposition.
    LaunchedEffect(Unit) { onZurueck() }
}

@Composable
private fun ErlaubnisErbitten(sitzung: Sitzung, frisch: Boolean) {
    // Berechtigung für Mitteilungen ab Android 13. Gefragt wird nur, wenn sie noch nicht erteilt
    // und in dieser Sitzung noch nicht erfragt wurde.
    if (Build.VERSION.SDK_INT < 33) return
    val kontext = LocalContext.current
    // The starting value is computed only once, so later changes to the session do not reopen the
    // dialog. Every way out of the dialog sets erlaubnisGefragt, so later instances with the same
    // session do not ask again.
    var anfrageOffen by remember {
        mutableStateOf(
            frisch && !sitzung.erlaubnisGefragt &&
                !Hinweise.erlaubt(kontext),
        )
    }
    // The result is ignored. After a denial nothing asks again, because erlaubnisGefragt is
    // already true.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    if (anfrageOffen) {
        AlertDialog(
            onDismissRequest = { anfrageOffen = false; sitzung.erlaubnisGefragt = true },
            confirmButton = {
                TextButton(
                    onClick = {
                        anfrageOffen = false
                        sitzung.erlaubnisGefragt = true
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.erlaubnis_erlauben)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { anfrageOffen = false; sitzung.erlaubnisGefragt = true },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.erlaubnis_spaeter)) }
            },
            title = { Text(stringResource(R.string.erlaubnis_titel)) },
            text = {
                Text(
                    stringResource(
                        if (sitzung.start?.ohneFachstelle == true) R.string.erlaubnis_text_ohne
                        else R.string.erlaubnis_text
                    )
                )
            },
            containerColor = karte,
        )
    }
}

// Legt einen Termin als Ereignis im Geräte‑Kalender an. Zurück: ob der Kalender geöffnet werden
// konnte.
private fun inDenKalender(kontext: Context, termin: Termin, traeger: String): Boolean {
    // A date or start time that cannot be parsed gives false without opening anything, the same as
    // a missing calendar app.
    val tag = runCatching { java.time.LocalDate.parse(termin.isoDatum) }.getOrNull() ?: return false
    val anfang = runCatching { java.time.LocalTime.parse(termin.isoStart) }.getOrNull() ?: return false
    val ende = Pruefung.ende(tag, anfang, termin.zeit)
    // Begin and end are read as Berlin local time, not the device zone. For example, 10:00 on a
    // July day becomes 08:00 UTC in the epoch millis.
    val zone = ZoneId.of("Europe/Berlin")
    val intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, tag.atTime(anfang)
            .atZone(zone).toInstant().toEpochMilli())
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ende
            .atZone(zone).toInstant().toEpochMilli())
        .putExtra(CalendarContract.Events.TITLE, termin.art)
        .putExtra(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Berlin")
    // Den Ort nur setzen, wenn am Termin einer angegeben ist.
    if (termin.ort.isNotBlank()) intent.putExtra(CalendarContract.Events.EVENT_LOCATION, termin.ort)
    return try {
        kontext.startActivity(intent); true   // Fehlt eine Kalender-App, kommt eine Ausnahme
    } catch (e: ActivityNotFoundException) {
        false
    }
}
