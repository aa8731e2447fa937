package de.evmenix.familie.ui

import java.io.File

/** Öffnet die PDF-Datei als Dokument; bei einem Fehler null. */
private class ElternDateiSeiteDokumentLader(private val file: File) {
    /**
     * Any exception from the PdfDokument constructor becomes null instead of propagating.
     */
    fun laden(): PdfDokument? = runCatching { PdfDokument(file) }.getOrNull()
}
