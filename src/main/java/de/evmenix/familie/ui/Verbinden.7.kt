package de.evmenix.familie.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.tinte

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
private fun QrSeite(
    inhalt: String,
    onZurueck: () -> Unit,
) {
    // Einmal errechnet; ein Bild, das neu entstünde, würde das Handy unnötig mühen.
    val qr = remember(inhalt) { runCatching { qrBild(inhalt) }.getOrNull() }
    val beschreibung = stringResource(R.string.me_qr_beschreibung)
    ZurueckKnopf(onZurueck)
    Kasten {
        Seitentitel(stringResource(R.string.me_qr_titel))
        Satz(stringResource(R.string.me_qr_satz), tinte = tinte)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .background(Color.White)
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                qr?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = beschreibung,
                        modifier = Modifier.size(250.dp),
                        // Scharfe Pixelkanten für die QR-Module, keine Glättung.
                        filterQuality = FilterQuality.None,
                    )
                }
            }
        }
    }
}

/** Die QR-Matrix als Rasterbild: gesetzte Module schwarz, der Rest weiß. */
private fun qrBild(inhalt: String): Bitmap {
    // Width and height 0 make ZXing return its minimal matrix, one pixel per module. The 250dp
    // size with FilterQuality.None scales it up without blur.
    val matrix = QRCodeWriter().encode(
        inhalt,
        BarcodeFormat.QR_CODE,
        0,
        0,
        mapOf(EncodeHintType.MARGIN to 1),
    )
    val schwarz = android.graphics.Color.BLACK
    val weiss = android.graphics.Color.WHITE
    val bild = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    for (x in 0 until matrix.width) {
        for (y in 0 until matrix.height) {
            bild.setPixel(x, y, if (matrix.get(x, y)) schwarz else weiss)
        }
    }
    return bild
}

/**
 * Kalender zur Wahl des Geburtsdatums. Das gewählte Datum geht als Datumstext
 * (JJJJ-MM-TT) an [onWahl]. Wählbar sind nur Tage, die mindestens sechzehn Jahre
 * zurückliegen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GeburtsdatumKalender(
    vorher: String?,
    onWahl: (String) -> Unit,
    onZu: () -> Unit,
) {
    // DatePicker reports selected days as UTC midnight millis, so every conversion here uses UTC
    // to keep the date from shifting by a day.
    val zone = ZoneOffset.UTC
    // Spätestes wählbares Geburtsdatum: heute vor sechzehn Jahren.
    val spaetestens = LocalDate.now().minusYears(16)
    // Throws on text that is not ISO yyyy-MM-dd. That is the format onWahl produces.
    val datum = vorher?.let { LocalDate.parse(it) }
    val start = datum?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
    val zustand = rememberDatePickerState(
        initialSelectedDateMillis = start,
        // Ohne Vorgabe zeigt der Kalender zunächst Januar 1990.
        initialDisplayedMonthMillis = (datum ?: LocalDate.of(1990, 1, 1))
            .atStartOfDay(zone).toInstant().toEpochMilli(),
        yearRange = 1900..spaetestens.year,
        selectableDates = object : SelectableDates {
            // Only days after spaetestens are blocked. The day exactly sixteen years back stays
            // selectable.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                !Instant.ofEpochMilli(utcTimeMillis)
                    .atZone(zone).toLocalDate().isAfter(spaetestens)
        },
    )
    DatePickerDialog(
        onDismissRequest = onZu,
        confirmButton = {
            TextButton(
                onClick = {
                    zustand.selectedDateMillis?.let {
                        // LocalDate.toString yields yyyy-MM-dd, which LocalDate.parse above reads
                        // back unchanged.
                        onWahl(Instant.ofEpochMilli(it).atZone(zone).toLocalDate().toString())
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = zustand.selectedDateMillis != null,
            ) { Text(stringResource(R.string.dialog_uebernehmen)) }
        },
        dismissButton = {
            TextButton(
                onClick = onZu,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.dialog_schliessen)) }
        },
    ) {
        DatePicker(state = zustand)
    }
}
