/*
 * Turns camera captures and picked files into attachments, reported as an AnhangLesen result. A
 * camera shot is written to the file from kameraZiel, then ausKamera reads its EXIF rotation and
 * passes it through foto. ausDatei checks the provider's reported size and type before reading,
 * keeps PDFs unchanged and sends images through foto without rotation. Camera files live in
 * cacheDir/berichte, the same folder Abmeldung.berichteWeg deletes.
 */
package de.evmenix.familie.daten

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max

object Anhaenge {
    // FileProvider-Autorität: Paketname plus diese Endung.
    const val AUTORITAET_ENDUNG = ".anhang"
    /**
     * Upper limit in pixels for the longest side of an image produced by foto.
     */
    private const val SEITE = 2000

    /**
     * mkdirs runs on every call, so the folder is recreated even after berichteWeg has deleted it.
     */
    private fun ordner(k: Context) = File(k.cacheDir, "berichte").apply { mkdirs() }

    // Kamera-Ziel: eine neue Datei im Cache plus ihre FileProvider-URI für die
    // Kamera-Aktion.
    fun kameraZiel(k: Context): Pair<File, Uri> {
        val datei = File(ordner(k), "foto-${UUID.randomUUID()}.jpg")
        return datei to uriFuer(k, datei)
    }

    fun uriFuer(k: Context, datei: File): Uri =
        FileProvider.getUriForFile(k, k.packageName + AUTORITAET_ENDUNG, datei)

    // Das von der Kamera geschriebene Bild: EXIF-Drehung lesen, verkleinern,
    // drehen und als JPEG neu kodieren. Die Aufnahmedatei wird in jedem Fall
    // gelöscht (Erfolg und Fehlversuch).
    fun ausKamera(datei: File, name: String): AnhangLesen = try {
        // A missing or zero-length file returns Unbrauchbar without any decoding; the finally
        // block still deletes it.
        if (!datei.exists() || datei.length() == 0L) AnhangLesen.Unbrauchbar
        else foto(datei.readBytes(), drehung(datei), name)?.let { AnhangLesen.Ok(it) } ?: AnhangLesen.Unbrauchbar
    } catch (_: Exception) {
        AnhangLesen.Unbrauchbar
    } finally {
        datei.delete()
    }

    // Aus der Galerie/Dateien-Auswahl: Größe und Art zuerst prüfen, dann lesen.
    fun ausDatei(k: Context, uri: Uri): AnhangLesen = try {
        val cr = k.contentResolver
        val mime = cr.getType(uri).orEmpty()
        var name = "Datei"
        // Stays -1 if the provider reports no size, so the real byte count is checked again after
        // reading.
        var groesse = -1L
        cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0) ?: name
                    if (!c.isNull(1)) groesse = c.getLong(1)
                }
            }
        // A file counts as a PDF if either the MIME type or the file name says so.
        val istPdf = mime == "application/pdf" || name.endsWith(".pdf", ignoreCase = true)
        when {
            // The reported size is checked before any bytes are read.
            Elternregeln.zuGross(groesse) -> AnhangLesen.ZuGross(name, groesse)
            !istPdf && !mime.startsWith("image/") -> AnhangLesen.Unbrauchbar
            else -> {
                val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                when {
                    bytes.isEmpty() -> AnhangLesen.Unbrauchbar
                    Elternregeln.zuGross(bytes.size.toLong()) ->
                        AnhangLesen.ZuGross(name, bytes.size.toLong())
                    // PDFs werden unverändert übernommen.
                    istPdf -> AnhangLesen.Ok(Anhang(bytes, name, "application/pdf"))
                    // Bilder aus Dateien laufen durch dieselbe Aufbereitung wie
                    // Kamera-Fotos, aber ohne EXIF-Drehung.
                    else -> foto(bytes, 0, name)?.let { AnhangLesen.Ok(it) } ?: AnhangLesen.Unbrauchbar
                }
            }
        }
    } catch (_: Exception) {
        AnhangLesen.Unbrauchbar
    }

    // EXIF-Drehung als Grad (0/90/180/270).
    private fun drehung(datei: File): Int = try {
        when (ExifInterface(datei.absolutePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (_: Exception) { 0 }

    // Verkleinern (längste Seite max. SEITE) + drehen, JPEG q82.
    private fun foto(roh: ByteArray, drehung: Int, name: String): Anhang? {
        val kopf = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(roh, 0, roh.size, kopf)
        // If the header cannot be decoded, the data is not an image and the result is null.
        if (kopf.outWidth <= 0 || kopf.outHeight <= 0) return null
        var sample = 1
        // The sample size keeps doubling while halving again would still reach SEITE. For
        // 6000x4000: 6000/2=3000 is at least 2000, so sample=2; 6000/4=1500 stops the loop.
        // Decoding gives 3000x2000, and then faktor 0.667 scales it to 2000x1333.
        while (max(kopf.outWidth, kopf.outHeight) / (sample * 2) >= SEITE) sample *= 2
        val zu = BitmapFactory.Options().apply { inSampleSize = sample }
        val gross = BitmapFactory.decodeByteArray(roh, 0, roh.size, zu) ?: return null
        val faktor = SEITE / max(gross.width, gross.height).toFloat()
        val skaliert = if (faktor < 1f)
            Bitmap.createScaledBitmap(
                gross, (gross.width * faktor).toInt(), (gross.height * faktor).toInt(), true)
        else gross
        // Rotation runs on the already scaled bitmap, so less memory is needed.
        val fertig = if (drehung == 0) skaliert else {
            val m = Matrix().apply { postRotate(drehung.toFloat()) }
            Bitmap.createBitmap(skaliert, 0, 0, skaliert.width, skaliert.height, m, true)
        }
        val jpeg = ByteArrayOutputStream().use { out ->
            fertig.compress(Bitmap.CompressFormat.JPEG, 82, out); out.toByteArray()
        }
        // "scan.png" becomes "scan.jpg". A name with no dot is kept whole, and a blank stem falls
        // back to "Foto".
        val stamm = name.substringBeforeLast('.').ifBlank { "Foto" }
        return Anhang(jpeg, "$stamm.jpg", "image/jpeg")
    }

    // Speichersparende Vorschau (nur zum Anzeigen, wird nicht gehalten).
    fun vorschau(datei: File, breite: Int): Bitmap? = try {
        val kopf = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(datei.absolutePath, kopf)
        var sample = 1
        // Only the width is compared. For width 4000 and breite 500, sample goes 2, 4, 8
        // (4000/8=500 still counts) and stops at 4000/16=250, so the decoded width is 500.
        while (kopf.outWidth / (sample * 2) >= breite) sample *= 2
        BitmapFactory.decodeFile(datei.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    } catch (_: Exception) { null }

}
