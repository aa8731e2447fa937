package de.evmenix.familie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.famBlauGedrueckt

// Shared button content of the appointment dialog, kept as a singleton with a fixed composition key.
internal object `ComposableSingletons$TerminEinfuegenKt` {
    /**
     * Nothing is captured, so this one instance is built once and shared wherever the appointment
     * dialog shows it.
     */
    internal val `lambda$-1924457816`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
        -1924457816,
        false,
        @Composable fun RowScope.() {
            Text(
                text = stringResource(R.string.eltern_abbrechen),
                color = famBlauGedrueckt,
            )
        },
    ) as @Composable() (RowScope.() -> Unit)
}
