/*
 * Defines two composable text lambdas: one with a ColumnScope receiver, so it can be passed to a
 * column-shaped content slot, and one without a receiver. Both read localized strings via
 * stringResource, so they work only when invoked during composition.
 */
package de.evmenix.familie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise

val anmeldenSchutzHinweis: @Composable ColumnScope.() -> Unit = {
    Satz(stringResource(R.string.schutz_hinweis), farbe = tinte)
}

val anmeldenCodePlatzhalter: @Composable () -> Unit = {
    // Placeholder for the login code, set in a spaced monospace font.
    Text(
        stringResource(R.string.code_platzhalter),
        style = TextStyle(
            color = tinteLeise,
            fontSize = 24.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 3.sp,
        ),
    )
}
