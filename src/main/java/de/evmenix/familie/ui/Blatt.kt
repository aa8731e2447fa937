package de.evmenix.familie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.familie.R
import de.evmenix.familie.daten.OhneFachstelleAn
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Startregeln
import de.evmenix.familie.ui.theme.helfer
import de.evmenix.familie.ui.theme.tinte

/**
 * Das Blatt: die Startseite und die Seiten, zu denen sie führt.
 */

private val INNEN = 14.dp

@Composable
fun Hauptblatt(sitzung: Sitzung) {
    // Die gewählte Fachstelle (Index) für die Seiten, die eine brauchen.
    var gewaehlt by rememberSaveable { mutableStateOf<Int?>(null) }
    // Welche Bildschirmseite auf dem Blatt liegt. null ist die Startseite.
    // rememberSaveable: eine Drehung oder ein abgetöteter Prozess darf das Blatt
    // nicht auf die Startseite zurückwerfen.
    var seite by rememberSaveable { mutableStateOf<String?>(null) }
    // Held here rather than in StartBlatt, so the start page keeps its scroll position after a
    // visit to another page.
    val scroll = rememberScrollState()

    fun neu() {
        // Both are reset together, so a stale index never carries over to the next page.
        seite = null
        gewaehlt = null
    }
    fun waehle(wert: Int?, was: String) {
        gewaehlt = wert
        seite = was
    }

    // Ist der Merker zurStartseite gesetzt, wird er gelöscht und das Blatt
    // kehrt auf die Startseite zurück.
    LaunchedEffect(sitzung.zurStartseite) {
        if (sitzung.zurStartseite) {
            // The flag is cleared first so that the relaunch caused by the key turning false skips
            // the reset.
            sitzung.zurStartseite = false
            neu()
        }
    }

    if (seite == null) {
        StartBlatt(sitzung, scroll) { wert, was -> waehle(wert, was) }
        // The return keeps the page switch below from running when seite is null.
        return
    }

    when (seite) {
        "kontakt" -> KontaktSeite(sitzung, ::neu)
        "qr" -> QrSeite(sitzung, ::neu)
        "angaben" -> AngabenSeite(sitzung, ::neu)
        "zeit_wahl" -> ZeitWahlSeite(sitzung, { wert -> waehle(wert, "zeit") }, ::neu)

        else -> {
            // Ab hier braucht jede Seite eine gewählte Fachstelle.
            val wert = gewaehlt
            // Pages past this point need a chosen Fachstelle. Without one, the sheet goes back to
            // the start page instead of showing a page without an index.
            if (wert == null) { SideEffectZurueck(::neu); return }
            // Any name not listed goes to FallZiel as its target. FallZiel's next step keeps the
            // same Fachstelle.
            when (seite) {
                "termine" -> TermineSeite(sitzung, wert, ::neu)
                "zeit" -> VerfuegbarkeitSeite(sitzung, wert, onWeiter = {}) {
                    // Ohne Fall für die Verfügbarkeit zurück zur Zeitwahl, sonst zur Startseite.
                    if (Startregeln.verfuegbarkeitFall(sitzung.start?.faelle.orEmpty()) == null) waehle(null, "zeit_wahl")
                    else neu()
                }
                else -> FallZiel(sitzung, wert, seite!!, onWeiter = { b -> waehle(wert, b) }, onZurueck = ::neu)
            }
        }
    }
}

@Composable
private fun Laedt() {
    Row(
        modifier = Modifier.padding(vertical = 24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EvmenixSchleife(Modifier.padding(end = 12.dp))
        Satz(
            stringResource(if (OhneFachstelleAn.an) R.string.laedt_ohne else R.string.laedt),
            farbe = tinte, fett = true,
        )
    }
}

@Composable
private fun KeineVerbindung(wort: String, onNochmal: () -> Unit) {
    Kasten {
        KrimsekramTitel(stringResource(R.string.abschnitt_none))
        Satz(
            stringResource(if (OhneFachstelleAn.an) R.string.fehler_none else R.string.fehler_verbindung, wort),
            groesse = 16.sp, farbe = helfer, fett = true,
        )
        // The second hint line only appears in the normal mode, not with OhneFachstelleAn.
        if (!OhneFachstelleAn.an) Satz(stringResource(R.string.fehler_verbindung2), farbe = helfer)
        Knopf(stringResource(R.string.nochmal), onNochmal)
    }
}
