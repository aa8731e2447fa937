package de.evmenix.familie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.tinte

/**
 * Every lambda here captures nothing, so one instance per slot is shared by all callers and keeps
 * the same reference across recompositions.
 */
internal object `ComposableSingletons$BlattKt` {
    // Content of the Hinweisflaeche
    internal val `lambda$_1541743261`: @Composable ColumnScope.() -> Unit = {
        Satz(
            text = stringResource(R.string.einladung_nicht),
            farbe = tinte
        )
    }

    /**
     * The receiver must match the slot each lambda fills: RowScope ones sit in a Row, receiverless
     * ones in plain composable slots.
     */
    internal val `lambda$488569881`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.chat_anfragen_ja)
        )
    }

    internal val `lambda$155926743`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.eltern_abbrechen)
        )
    }

    internal val `lambda$_1701564366`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.chat_anfragen_frage)
        )
    }

    internal val `lambda$279597713`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.chat_anfragen_text)
        )
    }

    internal val `lambda$_293795094`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.ok)
        )
    }

    internal val `lambda$_242711345`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.zurueck),
            color = famBlauGedrueckt
        )
    }

    internal val `lambda$1848141891`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.erlaubnis_titel)
        )
    }

    /**
     * An explicit color overrides the surrounding content colour, so these labels keep
     * famBlauGedrueckt or tinte whatever the enclosing button supplies.
     */
    internal val `lambda$_545117380`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.erlaubnis_ja),
            color = famBlauGedrueckt
        )
    }

    internal val `lambda$_1852259778`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.erlaubnis_spaeter),
            color = tinte
        )
    }
}
