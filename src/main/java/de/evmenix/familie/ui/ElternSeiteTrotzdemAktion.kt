package de.evmenix.familie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import de.evmenix.familie.daten.ChatTermin
import de.evmenix.familie.daten.ElternEintrag
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung
import kotlinx.coroutines.CoroutineScope

/** Delegiert „Trotzdem senden" an [elternSeiteTrotzdemSenden]. */
private class ElternSeiteTrotzdemAktion(
    private val scope: CoroutineScope,
    private val textState: MutableState<String>,
    private val sperrwortState: MutableState<String>,
    private val sendetState: MutableState<Boolean>,
    private val sitzung: Sitzung,
    private val fallId: Int,
    private val eingefuegt: SnapshotStateMap<Int, String>,
    private val antwortState: MutableState<ElternEintrag?>,
    private val termine: List<ChatTermin>,
    private val ergebnisState: MutableState<Ergebnis?>,
    private val lesenState: MutableState<Boolean>,
    private val versuchState: MutableIntState
): () -> Unit {
    /**
     * State holders are passed rather than their values, so the send sees the current text at call
     * time; fallId, termine and sitzung stay fixed when this instance is built.
     */
    override fun invoke() {
        elternSeiteTrotzdemSenden(scope, textState, sperrwortState, sendetState, sitzung, fallId, eingefuegt, antwortState, termine, ergebnisState, lesenState, versuchState)
    }
}
