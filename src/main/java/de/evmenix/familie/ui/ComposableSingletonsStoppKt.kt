package de.evmenix.familie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.pauseSchrift

// Shared button contents of the stop screen, kept as singletons.
internal object `ComposableSingletons$StoppKt` {
    /**
     * Each content captures nothing, so one instance serves every use.
     */
    internal val `lambda$277889799`: @Composable() (RowScope.() -> Unit) = {
            Text(
                text = stringResource(R.string.eltern_zum_chat),
                fontWeight = FontWeight.Bold,
            )
    }

    internal val `lambda$1903281216`: @Composable() (RowScope.() -> Unit) = {
            Text(
                text = stringResource(R.string.stopp_lesen),
                color = Color.White,
            )
    }

    /**
     * Same label as the first instance, but coloured with pauseSchrift; each styling needs its own
     * instance because the content captures no parameters.
     */
    internal val `lambda$-1660581089`: @Composable() (RowScope.() -> Unit) = {
            Text(
                text = stringResource(R.string.eltern_zum_chat),
                color = pauseSchrift,
                fontWeight = FontWeight.Bold,
            )
    }

    internal val `lambda$-2091307781`: @Composable() (RowScope.() -> Unit) = {
            Text(
                text = stringResource(R.string.pause_beenden),
                color = pauseSchrift,
                fontWeight = FontWeight.Bold,
            )
    }
}
