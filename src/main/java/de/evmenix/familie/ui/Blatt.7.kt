package de.evmenix.familie.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.FallKurz
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Startregeln
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise

private val INNEN = 14.dp

@Composable
private fun FallBlock(kurz: FallKurz, kopf: Startregeln.Kopf, wohin: (Int, String) -> Unit) {
    // Strings are read here, inside the composable, so the spoken announcement below reuses
    // exactly the text shown on screen.
    val termine = stringResource(R.string.termine)
    val rueckmeldung = Startregeln.mitMarke(kurz)
    val rueckTitel = if (rueckmeldung) stringResource(R.string.rueckmeldung_titel) else null
    val naechsterTitel = stringResource(R.string.naechster_titel)
    val keinTermin = stringResource(R.string.faelle_kein_termin)

    Zeile(
        titel = termine,
        tipp = { wohin(kurz.id, "termine") },
        symbol = R.drawable.ic_termine,
        status = kurz.naechster?.let { "$naechsterTitel: ${Startregeln.terminKurz(it)}" }
            ?: keinTermin,
        marke = rueckTitel,
        ansage = Startregeln.termineAnsage(
            termine, kopf, naechsterTitel, keinTermin, kurz.naechster, rueckTitel
        ),
        pFreiOben = INNEN
    )
    Linie()
    val chat = stringResource(R.string.chat)
    val neu = Startregeln.chatZahl(kurz)
    Zeile(
        titel = chat,
        tipp = { wohin(kurz.id, "chat") },
        symbol = R.drawable.ic_nachrichten,
        mitStatus = neu?.let {
            {
                Zahlpille(it)
            }
        },
        ansage = listOfNotNull(
            chat,
            kopf.ansage,
            neu?.let { pluralStringResource(R.plurals.nachrichten_neu, it, it) }
        ).joinToString(", "),
        pFreiOben = INNEN
    )
    // The reports row, with its leading divider, is left out entirely when mitBerichten is false.
    if (Startregeln.mitBerichten(kurz)) {
        Linie()
        val berichte = stringResource(R.string.berichte)
        // The draft label is added to both the visible status and the announcement only while
        // berichteVorab is set.
        val entwurf = if (kurz.berichteVorab) stringResource(R.string.bericht_entwurf) else null
        Zeile(
            titel = berichte,
            tipp = { wohin(kurz.id, "berichte") },
            symbol = R.drawable.ic_datei,
            status = entwurf,
            mitStatus = {
                Text("${kurz.berichte}", style = MaterialTheme.typography.bodyMedium, color = tinteLeise)
            },
            ansage = listOfNotNull(berichte, kopf.ansage, "${kurz.berichte}", entwurf)
                .joinToString(", "),
            pFreiOben = INNEN
        )
    }
}

/** Lists the cases of the current start so one can be picked for entering availability. */
@Composable
private fun ZeitWahlSeite(sitzung: Sitzung, onFall: (Int) -> Unit, onZurueck: () -> Unit) {
    // The system back gesture calls the same callback as the on-screen back button.
    BackHandler(onBack = onZurueck)

    val start = sitzung.start
    // Without a start the card renders empty instead of failing.
    val faelle = start?.faelle ?: emptyList()

    Seite(titel = sitzung.traeger) {
        ZurueckKnopf(onZurueck)
        Seitentitel(stringResource(R.string.verfuegbarkeit))
        Satz(stringResource(R.string.zeit_wahl_satz), farbe = tinte)

        ZeilenKarte {
            faelle.forEachIndexed { rang, kurz ->
                if (rang > 0) Linie()
                val kopf = Startregeln.kopf(kurz, stringResource(R.string.block_ohne_namen))
                Zeile(
                    titel = kopf.titel,
                    tipp = { onFall(kurz.id) },
                    status = kopf.unter,
                    ansage = kopf.ansage,
                    pFreiOben = INNEN
                )
            }
        }
    }
}
