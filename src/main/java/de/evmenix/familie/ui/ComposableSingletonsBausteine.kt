package de.evmenix.familie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.famBlauGedrueckt

/**
 * This matches the Absage label except for the leading ‹ glyph before the localized text.
 */
val bausteineZurueckLabel: @Composable RowScope.() -> Unit = {
    Text("‹ ${stringResource(R.string.zurueck)}", color = famBlauGedrueckt)
}
