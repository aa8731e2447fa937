package de.evmenix.familie.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import de.evmenix.familie.R
import de.evmenix.familie.daten.Nachtruhe
import de.evmenix.familie.daten.Sitzung
import kotlinx.coroutines.launch

/**
 * Routes a case to the page named by ziel, e.g. "bericht:12" opens report 12.
 */
@Composable
private fun FallZiel(
    sitzung: Sitzung,
    fallId: Int,
    ziel: String,
    onZiel: (String) -> Unit,
    onZurueck: () -> Unit,
) {
    val maybeFall = sitzung.fall
    val scope = rememberCoroutineScope()
    // Der Fall wird nachgezogen, sobald er fehlt, ein anderer geladen ist
    // oder noch ein Ladestand ansteht.
    LaunchedEffect(fallId) {
        // Reads the session when the effect runs, not the value captured during composition.
        val geladen = sitzung.fall
        if (geladen == null || geladen.kopf.id != fallId || sitzung.fallStand != null) {
            sitzung.fallLaden(fallId)
        }
    }
    // Data from a case loaded under another id is ignored here, so the pages below use defaults
    // until the matching case arrives.
    val entry = maybeFall.takeIf { maybeFall != null && maybeFall.kopf.id == fallId }
    // Keyed so the retry callback keeps its identity across recompositions and reloads the current
    // fallId.
    val neuLaden: () -> Unit = remember(scope, sitzung, fallId) { { scope.launch { sitzung.fallLaden(fallId) } } }
    // A blank phone on the case falls back to the session's carrier phone.
    val telefon = entry?.traegerTelefon?.takeIf { it.isNotBlank() } ?: sitzung.traegerTelefon
    when {
        ziel == "chat" -> NachrichtenSeite(
            sitzung,
            fallId,
            telefon,
            entry?.nachtruhe ?: Nachtruhe.VORGABE,
            entry?.offeneAnfragen ?: emptyList(),
            onZurueck,
            entry?.erreichbar,
            entry?.chatTermineFachkraft ?: emptyList(),
        )
        ziel == "eltern" -> ElternSeite(
            sitzung,
            fallId,
            telefon,
            { onZiel("chat") },
            onZurueck,
            entry?.nachtruhe ?: Nachtruhe.VORGABE,
            entry?.erreichbar,
            entry?.chatTermineEltern ?: emptyList(),
        )
        // Must stay before the next branch: while the case is missing or a load state is pending,
        // reports show the waiting page instead of an empty list.
        ziel == "berichte" && (entry == null || sitzung.fallStand != null) ->
            WarteSeite(sitzung, R.string.berichte, onZurueck, neuLaden)
        ziel == "berichte" -> BerichteSeite(
            sitzung,
            fallId,
            entry?.berichte ?: emptyList(),
            { onZiel("bericht:${it.id}") },
            neuLaden,
            onZurueck,
        )
        ziel.startsWith("bericht:") -> {
            // A non-numeric suffix yields id 0, and the title is then empty unless a report with
            // id 0 exists.
            val berichtId = ziel.removePrefix("bericht:").toIntOrNull() ?: 0
            BerichtLesenSeite(
                sitzung,
                fallId,
                berichtId,
                entry?.berichte?.firstOrNull { it.id == berichtId }?.titel ?: "",
                { onZiel("berichte") },
            )
        }
        // Keine bekannte Route landet im Hub, nicht auf einem leeren Blatt.
        else -> SideEffectZurueck(onZurueck)
    }
}

@Composable
private fun WarteSeite(
    sitzung: Sitzung,
    titel: Int,
    onZurueck: () -> Unit,
    onNochmal: () -> Unit,
) {
    // Android-Zurück führt wie der Zurück-Knopf zurück.
    BackHandler(onBack = onZurueck)
    Seite(sitzung.traeger) {
        ZurueckKnopf(onZurueck)
        Seitentitel(stringResource(titel))
        // Die Fehlermeldung nur, wenn nichts mehr lädt und ein Fehler vorliegt.
        val fehler = sitzung.ladeFehler
        if (sitzung.laedt || fehler == null) Laedt() else KeineVerbindung(fehler, onNochmal)
    }
}
