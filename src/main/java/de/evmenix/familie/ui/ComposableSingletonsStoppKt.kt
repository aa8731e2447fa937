package de.evmenix.familie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.pauseSchrift

// Shared button contents of the stop screen, kept as singletons with fixed composition keys.
internal object `ComposableSingletons$StoppKt` {
    /**
     * The key is the group key Compose uses for this content, so keep it fixed and unique;
     * changing it drops any state remembered inside. false marks a lambda that captures nothing
     * and so is never invalidated.
     */
    internal val `lambda$277889799`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        277889799,
        false,
        @Composable fun RowScope.() {
            Text(
                text = stringResource(R.string.eltern_zum_chat),
                fontWeight = FontWeight.Bold,
            )
        },
    ) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$1903281216`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        1903281216,
        false,
        @Composable fun RowScope.() {
            Text(
                text = stringResource(R.string.stopp_lesen),
                color = Color.White,
            )
        },
    ) as @Composable() (RowScope.() -> Unit)

    /**
     * Same label as the first instance, but coloured with pauseSchrift; each styling needs its own
     * instance because the content captures no parameters.
     */
    internal val `lambda$-1660581089`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -1660581089,
        false,
        @Composable fun RowScope.() {
            Text(
                text = stringResource(R.string.eltern_zum_chat),
                color = pauseSchrift,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as @Composable() (RowScope.() -> Unit)

    internal val `lambda$-2091307781`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -2091307781,
        false,
        @Composable fun RowScope.() {
            Text(
                text = stringResource(R.string.pause_beenden),
                color = pauseSchrift,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as @Composable() (RowScope.() -> Unit)
}
