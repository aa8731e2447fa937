@file:Suppress(
    "ktlint:standard:max-line-length",
    "ktlint:standard:function-naming"
)

package de.evmenix.familie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.fehler
import de.evmenix.familie.ui.theme.tinte

/**
 * Feste Texte des Abmelde-Dialogs [AbmeldenFrage].
 */
object AbmeldenFrageTexte {
    /**
     * Label of the button that keeps the user signed in.
     */
    internal val nein: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
            Text(
                    text = stringResource(R.string.abmelden_nein),
                    color = tinte)
        }
    /**
     * Label of the sign-out button, coloured with fehler so the two answers look different.
     */
    internal val ja: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
            Text(
                    text = stringResource(R.string.abmelden_ja),
                    color = fehler)
        }
    /**
     * Title of the dialog.
     */
    internal val titel: @Composable () -> Unit = @Composable fun () {
            Text(
                    text = stringResource(R.string.abmelden_frage))
        }


}
