package de.evmenix.familie.daten

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Die Antwort des PackageInstallers an MainActivity (INSTALL_ANTWORT): muss
 * bestätigt werden, wird die Bestätigung geöffnet; Erfolg und Fehler gehen in
 * den Zustand des [Aktualisierer]s.
 */
object InstallAntwort {

    fun verarbeiten(activity: Activity, intent: Intent) {
        val a = Aktualisierer.holen(activity)
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val bestaetigen = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                val geoeffnet = bestaetigen != null &&
                    runCatching { activity.startActivity(bestaetigen) }.isSuccess
                a.bestaetigungOffen = geoeffnet
                a.zustand = if (geoeffnet) Aktualisierer.Zustand.Installiert
                            else Aktualisierer.Zustand.Fehler("abgebrochen")
            }
            PackageInstaller.STATUS_SUCCESS -> {
                a.bestaetigungOffen = false
                a.zustand = Aktualisierer.Zustand.Installiert
            }
            else -> {
                a.bestaetigungOffen = false
                a.zustand = Aktualisierer.Zustand.Fehler(
                    when (status) {
                        PackageInstaller.STATUS_FAILURE_STORAGE -> "platz"
                        PackageInstaller.STATUS_FAILURE_INVALID,
                        PackageInstaller.STATUS_FAILURE_CONFLICT,
                        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "signatur"
                        else -> "abgebrochen"
                    }
                )
            }
        }
    }
}
