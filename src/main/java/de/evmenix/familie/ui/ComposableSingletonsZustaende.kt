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
 * Composable-Singletons (Lambdas) der internen Composables von Zustaende.kt.
 */
object ComposableSingletonsZustaende {
    /**
     * The RowScope receiver lets this lambda be passed where row content is expected.
     */
    internal val lambda1358692161: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
            Text(
                    text = stringResource(R.string.abmelden_nein),
                    color = tinte)
        }
    /**
     * Coloured with fehler, not tinte as above, so the two answers look different.
     */
    internal val lambda368452801: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
            Text(
                    text = stringResource(R.string.abmelden_ja),
                    color = fehler)
        }
    /**
     * No RowScope receiver, so this fits slots typed () -> Unit.
     */
    internal val lambda1842464198: @Composable () -> Unit = @Composable fun () {
            Text(
                    text = stringResource(R.string.abmelden_frage))
        }


}
