/*
 * Reports one parent entry of a case through the session and stores the returned result in the
 * given Compose state.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.ElternEintrag
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung

suspend fun elternMelden(
    sitzung: Sitzung,
    fallId: Int,
    eintrag: ElternEintrag,
    ergebnis: MutableState<Ergebnis?>,
) {
    ergebnis.value = sitzung.elternMelden(fallId, eintrag.id)
}
