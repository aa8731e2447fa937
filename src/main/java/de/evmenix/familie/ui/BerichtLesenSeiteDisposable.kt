package de.evmenix.familie.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Sitzung

private class BerichtLesenSeiteDisposable(
    private val sitzung: Sitzung,
    private val doc: MutableState<PdfDokument?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Beim Verlassen der Seite das Dokument schliessen und die Berichte vergessen
        doc.value?.schliessen()
        doc.value = null
        sitzung.berichteVergessen()
    }
}
