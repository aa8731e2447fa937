package de.evmenix.familie.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import de.evmenix.familie.R
import de.evmenix.familie.daten.MeAnfrage
import de.evmenix.familie.daten.MeZeichen
import de.evmenix.familie.daten.Sitzung
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** QR-Abbild des Zeichens; null bei Fehler. */
private fun qrBild(inhalt: String): Bitmap? {
    return try {
        val matrix = QRCodeWriter().encode(inhalt, BarcodeFormat.QR_CODE, 640, 640)
        // Size comes from the matrix itself rather than the requested 640.
        val w = matrix.width
        val h = matrix.height
        val pixel = IntArray(w * h)
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) pixel[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixel, w, h, Bitmap.Config.ARGB_8888)
    } catch (_: Exception) {
        null
    }
}

/**
 * Das eigene Zeichen als QR-Code anzeigen, bis eine neue Anfrage einer
 * Fachstelle im Eingang liegt.
 */
@Composable
internal fun QrSeite(sitzung: Sitzung, onZu: () -> Unit) {
    BackHandler(onBack = onZu)
    var takt by remember { mutableLongStateOf(MeZeichen.takt()) }
    // Captured once on first composition, so requests already waiting before the page opened never
    // close it.
    val bekannt = remember {
        val eingang = sitzung.me?.eingang ?: emptyList()
        eingang.filter { it.art == "fachstelle" }.map { it.id }.toSet()
    }

    LaunchedEffect(Unit) {
        var loop = 0
        while (true) {
            takt = MeZeichen.takt()
            // Reload the inbox only on every third tick, about every 3 s, while the code value
            // refreshes every second.
            if (loop % 3 == 0) {
                sitzung.meLaden()
                // Nach jedem Laden prüfen, ob eine neue Fachstelle-Anfrage eingegangen ist.
                val neu = (sitzung.me?.eingang ?: emptyList())
                    .any { it.art == "fachstelle" && it.id !in bekannt }
                if (neu) break
            }
            loop++
            delay(1000)
        }
        // Reached only through the break; if the effect is cancelled on leaving, onZu is not
        // called here.
        onZu()
    }

    val pin = sitzung.meZeichen(takt)
    // Rebuilt only when the pin changes; a blank pin shows no image.
    val bild = remember(pin) { if (pin.isBlank()) null else qrBild(pin) }
    val ansage = stringResource(R.string.me_qr_ansage)

    Seite { qrSeiteContent(onZu, bild, ansage) }
}

/** Beantwortet eine Anfrage (kennt / ja), sofern nicht schon eine Antwort läuft; das Ergebnis landet in [fehler]. */
private fun zusammenfuehren(sitzung: Sitzung, anfrage: MeAnfrage, k: Boolean, ja: Boolean, fehler: MutableState<String>, laeuft: MutableState<Boolean>, scope: CoroutineScope) {
    // A second tap while an answer is running is ignored.
    if (laeuft.value) return
    scope.launch {
        laeuft.value = true
        val grund = sitzung.meAntworten(anfrage.id, k, ja)
        fehler.value = grund
        laeuft.value = false
    }
}
