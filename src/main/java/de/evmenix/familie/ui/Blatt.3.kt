package de.evmenix.familie.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import de.evmenix.familie.R
import de.evmenix.familie.daten.Elternregeln
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Startregeln
import kotlinx.coroutines.launch

/**
 * Das Startblatt: Gruß, Stand und Fehler, je Fall die passenden Blöcke,
 * Verbinden, meine Daten, die Zeilenkarte und der Notruf; darüber bei Bedarf
 * die Abmeldefrage.
 */
@Composable
private fun StartBlatt(
    sitzung: Sitzung,
    rolle: ScrollState,
    onZiel: (Int?, String) -> Unit,
) {
    val verlauf = rememberCoroutineScope()
    var abmeldenOffen by remember { mutableStateOf(false) }

    // Beim Einstieg und bei jedem Wiedereintritt den Start neu laden.
    LaunchedEffect(sitzung.wiederDa) { sitzung.startLaden() }
    // Den Stand sofort und danach alle 15 s neu holen, solange das Blatt
    // komponiert ist; mit der Komposition endet auch die Schleife.
    LaunchedEffect(sitzung.wiederDa) {
        sitzung.meLaden()
        while (true) {
            kotlinx.coroutines.delay(15_000)
            sitzung.meLaden()
        }
    }

    val start = sitzung.start
    Seite(traeger = sitzung.traeger, runde = rolle) {
        if (start == null) {
            // Ist das Erstladen gescheitert, den Fehler zeigen und neu fragen lassen.
            if (!sitzung.laedt && sitzung.ladeFehler != null) {
                KeineVerbindung(sitzung.ladeFehler!!, onRetry = { verlauf.launch { sitzung.startLaden() } })
            } else {
                Laedt()
            }
            // This ends only the page content. The sign-out question below sits outside the page,
            // so it can still appear while loading.
            return@Seite
        }
        // Um die Erlaubnis für Benachrichtigungen bitten, sobald das Blatt Daten hat.
        ErlaubnisErbitten(sitzung, sitzung.startStand == null)
        val begruessung = stringResource(R.string.gruss_hallo, sitzung.vorname.trim())
        val ohne = stringResource(R.string.gruss_ohne)
        // The lambda ignores its argument and always returns the already resolved greeting. Keying
        // on that text keeps the same lambda until the name or language changes.
        val gruss = remember(begruessung) { { _: String -> begruessung } }
        Seitentitel(Startregeln.gruss(sitzung.vorname, gruss, ohne))
        MeAnfragen(sitzung)
        val ladeFehler = sitzung.ladeFehler
        // Only these two error codes count as offline. They get the age line instead of an error
        // message.
        val offline = ladeFehler == "kein_netz" || ladeFehler == "adresse"
        // Ohne Netz zeigt eine blasse Zeile, wie alt der gehaltene Stand ist.
        sitzung.startStand?.let { if (offline) StandZeile(it) }
        // Andere Fehler als fehlendes Netz werden bei gehaltenen Daten ausdrücklich gemeldet.
        if (sitzung.startStand != null && ladeFehler != null && !offline)
            Meldung(fehlerSatz(ladeFehler))
        Aktualisierungshinweis(sitzung)
        if (start.faelle.isEmpty()) Leerzustand(stringResource(R.string.leer_keine_termine))
        start.faelle.forEach { kurz ->
            when {
                // Without a Fachstelle, a case with an invitation shows only the invitation block.
                // The parent block appears only when there is no invitation.
                start.ohneFachstelle -> kurz.einladung?.let {
                    EinladungBlock(sitzung, kurz, it)
                } ?: run { if (Elternregeln.zeigen(kurz)) ElternBlock(sitzung, kurz, onZiel) }
                else -> {
                    // With a Fachstelle, every case gets its case block, followed by the parent
                    // block where the rules allow.
                    FallBlock(kurz, onZiel)
                    if (Elternregeln.zeigen(kurz)) ElternBlock(sitzung, kurz, onZiel)
                }
            }
        }
        VerbindenBlock(
            sitzung,
            onQr = { onZiel(null, "qr") },
            onAngaben = { onZiel(null, "angaben") },
        )

        val meineDaten = stringResource(R.string.meine_daten)
        if (!start.ohneFachstelle) {
            Block(meineDaten, null, meineDaten, Startregeln.Ton.Neutral) {
                KeyValue(stringResource(R.string.k_der_leute_bei_euch), start.begleitung)
                TerminZeilen(Startregeln.terminzeilen(start))
                AnkerButton(stringResource(R.string.familie_einladen), onClick = { onZiel(null, "einladen") })
            }
        }
        // Die Zeilen führen unter anderem zur Abmeldefrage.
        ZeilenKarte {
            ZeilenAus(
                RebenZeilen(
                    start = sitzung.start,
                    abmelden = { abmeldenOffen = true },
                ),
            )
        }

        Notruf()
    }
    if (abmeldenOffen) {
        AbmeldenFrage(
            zurueck = remember(sitzung) {
                {
                    // The question closes before signing out begins.
                    abmeldenOffen = false
                    sitzung.abmelden()
                }
            },
            onWeg = { abmeldenOffen = false },
            ohneFall = sitzung.start?.ohneFachstelle == true,
        )
    }
}
