package de.evmenix.familie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.famBlauGedrueckt

/**
 * Label of the back button: a ‹ glyph before the localized word.
 */
val zurueckKnopfText: @Composable RowScope.() -> Unit = {
    Text("‹ ${stringResource(R.string.zurueck)}", color = famBlauGedrueckt)
}
