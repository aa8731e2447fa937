package de.evmenix.familie.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Sitzung
import java.io.File

/** Räumt Dokument und temporäre Datei auf. */
private class ElternDateiSeiteAufraeumen(
    private val sitzung: Sitzung,
    private val dokumentState: MutableState<PdfDokument?>,
    private val dateiState: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        // Close the document before clearing the state; once nulled, nothing here could still
        // close it.
        dokumentState.value?.schliessen()
        dokumentState.value = null
        dateiState.value?.delete()
        sitzung.berichteVergessen()
    }
}
