/*
 * Wraps zustimmen in a (Boolean) lambda that binds the scope, session, case, result state and Int
 * state.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung
import kotlinx.coroutines.CoroutineScope

/**
 * Each call passes z through; building the lambda does not call zustimmen.
 */
fun zustimmenCallback(
    scope: CoroutineScope,
    sitzung: Sitzung,
    fallId: Int,
    ergebnis: MutableState<Ergebnis?>,
    versuch: MutableIntState,
): (Boolean) -> Unit = { z ->
    zustimmen(
        scope,
        sitzung,
        fallId,
        ergebnis,
        versuch,
        z
    )
}
