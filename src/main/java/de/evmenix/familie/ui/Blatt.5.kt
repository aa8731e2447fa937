package de.evmenix.familie.ui

import android.content.Context
import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Einladung
import de.evmenix.familie.daten.ElternKurz
import de.evmenix.familie.daten.Elternregeln
import de.evmenix.familie.daten.FallKurz
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Startregeln

private val INNEN = 14.dp

fun SemanticsPropertyReceiver.einladungHeading() {
    this.heading()
}

// Code Zeichen für Zeichen vorlesen lassen
fun SemanticsPropertyReceiver.einladungCodeDescription(einladung: Einladung) {
    // Spaces between characters make screen readers spell the code, e.g. "AB12" is read as "A B 1
    // 2".
    this.contentDescription = einladung.code.toCharArray().joinToString(" ")
}

private fun setElternDialogVisible(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun teileLinkAlsText(context: Context, titel: String, text: String) {
    val senden = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
    }
    // createChooser shows the app picker every time, with titel as its heading.
    context.startActivity(Intent.createChooser(senden, titel))
}

fun teileEinladungAlsText(context: Context, titel: String, text: String) {
    val senden = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(senden, titel))
}

// --- Block: Eltern -----------------------------------------------------------

@Composable
private fun ElternBlockWege(
    kurz: ElternKurz, sitzung: Sitzung, context: Context,
    anfragenDialog: MutableState<Boolean>, erklaert: Boolean,
) {
    if (kurz.link) {
        // An explanation shown before this row already separates it, so the divider is skipped
        // then.
        if (!erklaert) Linie()
        val ladelink = sitzung.ladeLink
        val senden = stringResource(R.string.link_schicken)
        val text = stringResource(R.string.link_schicken_text, ladelink)
        Zeile(
            senden, onClick = {
                teileLinkAlsText(context, senden, text)
            }, icon = R.drawable.ic_senden,
            beschreibung = stringResource(R.string.link_schicken_unter), innen = INNEN,
        )
    }
    if (kurz.anfrage) {
        // With a link row above, the request row always gets a divider; without one, the divider
        // is left out only when an explanation already precedes it.
        if (!(erklaert && !kurz.link)) Linie()
        val chatAnfragen = stringResource(R.string.chat_anfragen)
        Zeile(
            chatAnfragen, onClick = {
                anfragenDialog.showAnfragenDialog()
            }, icon = R.drawable.ic_eltern,
            beschreibung = stringResource(R.string.chat_anfragen_unter), innen = INNEN,
        )
    }
}

@Composable
private fun ElternBlock(
    sitzung: Sitzung, kurz: FallKurz,
    onZiel: (Int, String) -> Unit,
) {
    // Without parent data this composable emits nothing.
    val e = kurz.eltern ?: return
    val titelEltern = stringResource(R.string.eltern_titel)
    // A blank kinder value becomes null so listOfNotNull drops it: title "T" with kinder "K" gives
    // "T, K", with blank kinder just "T".
    val kinder = kurz.kinder.trim().ifEmpty { null }
    val ueberschrift = listOfNotNull(titelEltern, kinder).joinToString(", ")
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps the dialog flag and message across recompositions; they reset when the block
    // leaves composition.
    val anfragenDialog = remember { mutableStateOf(false) }
    val meldung = remember { mutableStateOf<String?>(null) }

    if (anfragenDialog.value) {
        AlertDialog(
            onDismissRequest = { anfragenDialog.hideElternDialog() },
            title = { Text(stringResource(R.string.chat_anfragen_titel)) },
            text = { Text(stringResource(R.string.chat_anfragen_text)) },
            confirmButton = { elternDialogConfirm(scope, sitzung, kurz, anfragenDialog, meldung) },
            dismissButton = { elternDialogCancel(anfragenDialog) },
        )
    }
    // A non-null message shows its own dialog; dismissing it clears the message so it is not shown
    // again.
    meldung.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { meldung.clearElternMessage() },
            title = null,
            text = { elternMessageText(msg) },
            confirmButton = { meldung.confirmElternMessage() },
        )
    }

    val ueberschriftZeile: String = when (Elternregeln.kurz(e.status, e.stufe)) {
        Elternregeln.Kurz.NIEMAND -> stringResource(R.string.eltern_kurz_niemand)
        Elternregeln.Kurz.ANFRAGE_LAUFEND -> stringResource(R.string.eltern_kurz_wartet)
        Elternregeln.Kurz.NUR_LESEN -> stringResource(R.string.eltern_kurz_nur_lesen)
        Elternregeln.Kurz.LIEST_MIT -> if (e.moderator.isNotBlank())
            stringResource(R.string.mod_kurz_liest_mit, e.moderator)
        else stringResource(R.string.eltern_kurz_liest_mit)
        Elternregeln.Kurz.NUR_UEBER -> stringResource(R.string.eltern_kurz_nur_ueber)
        Elternregeln.Kurz.ERST_ZUSTIMMUNG -> stringResource(R.string.eltern_kurz_zustimmung)
        Elternregeln.Kurz.LIEST_ZUERST -> stringResource(R.string.eltern_kurz_liest_zuerst)
        Elternregeln.Kurz.CHAT_WARTET -> if (e.wartetAuf.isNotBlank())
            stringResource(R.string.mod_kurz_wartet, e.wartetAuf)
        else stringResource(R.string.mod_kurz_ruht)
        // Without a summary state only the link and request rows are offered; with neither, the
        // whole block is left out.
        null -> {
            // Ohne Kurzbild nur Link und Anfrage anbieten, sonst nichts zeigen
            if (!e.link && !e.anfrage) return
            Block(titelEltern, kinder, ueberschrift, Startregeln.ton(kurz)) {
                ElternBlockInhalt(e, sitzung, context, anfragenDialog)
            }
            return
        }
    }

    val neu = Elternregeln.neuZahl(e)
    val chattitel = stringResource(R.string.chat)
    Block(titelEltern, kinder, ueberschrift, Startregeln.ton(kurz)) {
        ElternBlockChat(chattitel, onZiel, kurz, ueberschriftZeile, neu, ueberschrift, e, sitzung, context, anfragenDialog)
    }
}
