package de.evmenix.familie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.tinte

/**
 * These lambdas also capture nothing, so each is a single instance reused across recompositions.
 */
internal object `ComposableSingletons$NachrichtenKt` {
    /**
     * The LazyItemScope receiver means these two are emitted as items of a lazy list.
     */
    internal val `lambda$265184874`: @Composable LazyItemScope.() -> Unit = {
        Satz(
            text = stringResource(R.string.laedt_nachrichten),
            farbe = tinte,
            kursiv = true
        )
    }

    internal val `lambda$_921953166`: @Composable LazyItemScope.() -> Unit = {
        Leerzustand(
            text = stringResource(R.string.leer_nachrichten)
        )
    }

    internal val `lambda$1678308160`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.zu_meinen_terminen),
            color = famBlauGedrueckt
        )
    }
}
