/*
 * Stores the result of the session's meNeu as the error state; null clears it.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Sitzung

suspend fun verbindenBlockNeu(
    sitzung: Sitzung,
    fehler: MutableState<String?>,
) {
    fehler.value = sitzung.meNeu()
}
