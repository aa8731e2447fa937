/*
 * Wraps vorschlagAntworten in an (Int, Boolean) lambda that binds the scope, session, case and the
 * two state holders.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung
import kotlinx.coroutines.CoroutineScope

/**
 * Each call passes its two arguments through unchanged, as the last two parameters.
 */
fun vorschlagAntwortenCallback(
    scope: CoroutineScope,
    sitzung: Sitzung,
    fallId: Int,
    ergebnis: MutableState<Ergebnis?>,
    versuch: MutableIntState,
): (Int, Boolean) -> Unit = { i, z ->
    vorschlagAntworten(
        scope,
        sitzung,
        fallId,
        ergebnis,
        versuch,
        i,
        z
    )
}
