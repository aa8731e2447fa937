package de.evmenix.familie.daten

/**
 * Eine Datei mit Name und MIME-Typ; [istBild] gilt für alle "image/"-Typen.
 */
data class ElternDatei(
    val id: Int,
    val name: String,
    val mime: String,
) {
    /**
     * Case-sensitive prefix check, so "IMAGE/png" or an empty type is no image.
     */
    val istBild: Boolean get() = mime.startsWith("image/")
}
