package de.evmenix.familie.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Seiten einer PDF-Datei lokal mit PdfRenderer einzeln als Bitmap zeichnen.
 *  Der Renderer erlaubt nur eine offene Seite gleichzeitig, daher der Mutex. */
class PdfDokument(private val datei: File) {
    private val fd = ParcelFileDescriptor.open(datei, ParcelFileDescriptor.MODE_READ_ONLY)
    // A file the renderer can't open leaves no open descriptor and no file behind.
    private val renderer = try { PdfRenderer(fd) } catch (e: Exception) { fd.close(); datei.delete(); throw e }
    private val sperre = Mutex()
    /**
     * Page sizes are read once here, and each page is closed right away. Later size lookups then
     * need neither the renderer nor the lock.
     */
    private val masse = try {
        (0 until renderer.pageCount).map { i ->
            renderer.openPage(i).use { it.width to it.height }
        }
    } catch (e: Exception) { schliessen(); throw e }

    val anzahl: Int get() = masse.size

    /** Seitenverhaeltnis (Breite / Hoehe); 0.7 wenn die Seitenhoehe nicht positiv ist. */
    fun verhaeltnis(nr: Int): Float {
        val (w, h) = masse[nr]
        return if (h > 0) w.toFloat() / h else 0.7f
    }

    /** Zeichnet eine Seite; null, wenn das Zeichnen fehlschlaegt. */
    suspend fun zeichnen(nr: Int, breitePx: Int): Bitmap? = withContext(Dispatchers.IO) {
        sperre.withLock {
            // Failures, including an invalid page number or a failed bitmap allocation, become
            // null.
            runCatching {
                val (w, h) = masse[nr]
                // Example: a 600×800 page at 1000 px gives 1000×1333. Widths outside 200..2400 are
                // clamped first.
                val b = breitePx.coerceIn(200, 2400)
                // A zero width is treated as 1 to avoid dividing by zero. The height is at least
                // 1.
                val hh = (b.toFloat() * h / w.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                Bitmap.createBitmap(b, hh, Bitmap.Config.ARGB_8888).apply {
                    eraseColor(0xFFFFFFFF.toInt()) // weisser Hintergrund
                    renderer.openPage(nr).use { it.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
                }
            }.getOrNull()
        }
    }

    /** Renderer und Dateideskriptor schliessen, danach die Datei loeschen. */
    fun schliessen() {
        // Under the lock, so a page still being drawn is closed before the renderer. Each close is
        // guarded on its own so one failure never skips the other close or the delete.
        runBlocking { sperre.withLock {
            runCatching { renderer.close() }
            runCatching { fd.close() }
            datei.delete()
        } }
    }
}
