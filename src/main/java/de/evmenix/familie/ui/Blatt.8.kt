package de.evmenix.familie.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import de.evmenix.familie.R
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Startregeln
import de.evmenix.familie.daten.Termin
import kotlinx.coroutines.launch

@Composable
private fun TermineSeite(sitzung: Sitzung, id: Int, onZurueck: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Der Termin, dessen Blatt gerade offen ist.
    var verlesen by remember { mutableStateOf<Termin?>(null) }
    // Welcher Termin gerade abgesagt wird.
    var absage by remember { mutableStateOf<Termin?>(null) }
    var sendet by remember { mutableStateOf<String?>(null) }
    var ergebnis by remember { mutableStateOf<Ergebnis?>(null) }
    // Kehrt die Verbindung wieder, lädt die Seite das Fallblatt neu.
    val da = sitzung.wiederDa
    // Restarts when the case id changes or wiederDa changes, so each of these triggers a fresh
    // load.
    LaunchedEffect(id, da) { sitzung.fallLaden(id) }
    BackHandler(onBack = onZurueck)

    // A sheet still loaded for another case is hidden until the reload for this id arrives. A
    // sheet whose head id is 0 is shown for any case.
    val blatt = sitzung.fall?.takeIf { it.kopf.id == id || it.kopf.id == 0 }
    // Die Nummer aus dem Fallblatt geht vor, sonst die der Sitzung.
    val vorschlag = blatt?.traegerTelefon?.takeIf { it.isNotBlank() } ?: sitzung.traegerTelefon
    // kopf stays null when the start data lists no case with this id.
    val block = sitzung.start?.faelle?.firstOrNull { it.id == id }
    val kopf: Startregeln.Kopf? = block?.let {
        Startregeln.kopf(it, stringResource(R.string.block_ohne_namen))
    }
    // Every report except "absage" with a termin is ignored.
    val gemeldet: (String, Termin?) -> Unit = remember {
        { z, termin ->
            if (z == "absage" && termin != null) absage = termin
        }
    }
    // Nur eine Antwort zur Zeit: solange eine unterwegs ist, werden weitere verworfen.
    val antworten: (String, Boolean) -> Unit = remember(scope, sitzung, id) {
        { token, z ->
            if (sendet == null) {
                // Claimed before launching, so a second tap in the same frame is already dropped.
                // It is cleared only after the result is stored.
                sendet = token
                scope.launch {
                    ergebnis = sitzung.antworten(id, token, z)
                    sendet = null
                }
            }
        }
    }

    Seite(sitzung.traeger) {
        TermineListe(
            sitzung = sitzung,
            blatt = blatt,
            kopf = kopf,
            ergebnis = ergebnis,
            sendet = sendet,
            onZurueck = onZurueck,
            onNeuLaden = { scope.launch { sitzung.fallLaden(id) } },
            onOeffnen = { verlesen = it },
            onMelden = gemeldet,
            onAntworten = antworten,
        )
    }

    verlesen?.let { termin ->
        TerminBlatt(
            sitzung,
            blatt?.kopf?.titel.orEmpty(),
            termin,
            remember { { verlesen = null } },
            remember(termin) {
                { z: String ->
                    verlesen = null
                    // The reading sheet closes first, so an "absage" report swaps it for the
                    // cancel sheet.
                    gemeldet(z, termin)
                }
            },
        )
    }

    absage?.let { termin ->
        AbsageBlatt(
            sitzung,
            id,
            vorschlag,
            termin,
            remember(scope, sitzung, id) { { scope.launch { sitzung.fallLaden(id) } } },
            remember { { absage = null } },
        )
    }
}
