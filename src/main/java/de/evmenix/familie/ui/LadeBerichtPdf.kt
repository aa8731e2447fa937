package de.evmenix.familie.ui

import java.io.File

// Den Bericht als PDF oeffnen; misslingt das, gibt es null
internal fun ladePdf(file: File): PdfDokument? = try {
    // Any Throwable, errors included, becomes null, so callers must handle null.
    PdfDokument(file)
} catch (e: Throwable) {
    null
}
