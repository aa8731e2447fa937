package de.evmenix.familie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import de.evmenix.familie.R
import de.evmenix.familie.daten.Sitzung

/** Startseite: zeigt Anfragen und den Verbinden-Block, oder die QR-Seite. */
@Composable
fun MeStartSeite(sitzung: Sitzung) {
    val wiederDa = sitzung.wiederDa
    // Lädt den Stand sofort und danach alle zehn Sekunden neu.
    LaunchedEffect(wiederDa) {
        sitzung.meLaden()
        kotlinx.coroutines.delay(10_000)
        while (true) {
            sitzung.meLaden()
            kotlinx.coroutines.delay(10_000)
        }
    }

    // rememberSaveable keeps the QR page open across configuration changes.
    var qrZeigen by rememberSaveable { mutableStateOf(false) }

    if (qrZeigen) {
        QrSeite(sitzung) { qrZeigen = false }
        return
    }

    Seite {
        Seitentitel(stringResource(R.string.gruss_ohne))
        MeAnfragen(sitzung)
        VerbindenBlock(sitzung, onAnmelden = { qrZeigen = true }, onAbbrechen = {})
        Notruf()
    }
}

@Composable
fun MeAnfragen(sitzung: Sitzung) {
    // Nothing is shown until me is loaded.
    val par = sitzung.me ?: return
    val scope = rememberCoroutineScope()
    // The state object itself is passed to each ausgangKasten so it can open the sheet.
    val codeEintippenState = remember { mutableStateOf(false) }
    var codeEintippenZeigen by codeEintippenState
    for (anfrage in par.eingang) AnfrageKarte(sitzung, anfrage)
    for (ausgang in par.ausgang) {
        Kasten {
            ausgangKasten(ausgang, scope, sitzung, codeEintippenState, this)
        }
    }
    if (codeEintippenZeigen) {
        CodeEintippenBlatt(sitzung) { codeEintippenZeigen = false }
    }
}
