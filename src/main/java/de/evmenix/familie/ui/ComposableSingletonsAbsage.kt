package de.evmenix.familie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.famBlauGedrueckt

/**
 * The RowScope receiver fits Row-based content slots, and the top-level val shares one instance.
 */
val absageZurueckLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.zurueck), color = famBlauGedrueckt)
}
