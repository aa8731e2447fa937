package de.evmenix.familie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.famBlauGedrueckt

/**
 * Beschriftungen der Knöpfe in Verfuegbarkeit.kt.
 */
object VerfuegbarkeitBeschriftungen {
    // Beschriftung des Zurück-Buttons
    internal val zurueck: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            // The label is looked up during composition, so it follows the current locale.
            Text(
                text = stringResource(R.string.zurueck),
                color = famBlauGedrueckt
            )
        }
}
