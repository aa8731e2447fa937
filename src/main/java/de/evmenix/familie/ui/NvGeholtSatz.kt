/*
 * A composable lambda hands one localized string to NvSatz and must run within composition.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.evmenix.familie.R

val nvGeholtSatz: @Composable () -> Unit = {
    NvSatz(stringResource(R.string.nv_geholt))
}
