package de.evmenix.familie.daten

import android.content.Context
import java.io.File

object Abmeldung {
    // Eine gemeinsame Sperre für alle Aufräum-Wege, damit nie zwei
    // gleichzeitig laufen.
    val SPERRE = Any()

    // Alles weg auf diesem Gerät: Hinweise, Tresor, Berichte.
    fun allesWeg(k: Context) {
        // Reentrant lock: allesWegWennNoch already holds SPERRE when it calls this, and the same
        // thread may enter again.
        synchronized(SPERRE) {
            Hinweise.beenden(k)
            Tresor(k).allesLoeschen()
            berichteWeg(k)
        }
    }

    // Räumt nur auf, wenn der vorgewiesene Schlüssel laut Schluesselregel zum
    // gespeicherten Tresor-Schlüssel passt; Rückgabe: ob aufgeräumt wurde.
    fun allesWegWennNoch(k: Context, schluessel: String): Boolean {
        synchronized(SPERRE) {
            // The key check and the deletion sit under one lock, so no other cleanup can run
            // between them.
            if (Schluesselregel.gilt(schluessel, Tresor(k).schluessel)) {
                allesWeg(k)
                return true
            }
            return false
        }
    }

    // Nur die Berichte (cacheDir/berichte) weg.
    fun berichteWeg(k: Context) {
        // Failures are swallowed, and a partial delete leaves the rest in place.
        runCatching { File(k.cacheDir, "berichte").deleteRecursively() }
    }
}
