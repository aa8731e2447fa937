package de.evmenix.familie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.pauseSchrift

// Button labels of the stop screen and of the pause notes.
internal object StoppKnopfTexte {
    /**
     * Label of the chat button on the stop screen.
     */
    internal val zumChat: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.eltern_zum_chat),
                fontWeight = FontWeight.Bold,
            )
    }

    internal val stoppLesen: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.stopp_lesen),
                color = Color.White,
            )
    }

    /**
     * Label of the chat button in the pause note, coloured with pauseSchrift.
     */
    internal val pauseZumChat: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.eltern_zum_chat),
                color = pauseSchrift,
                fontWeight = FontWeight.Bold,
            )
    }

    internal val pauseBeenden: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.pause_beenden),
                color = pauseSchrift,
                fontWeight = FontWeight.Bold,
            )
    }
}
