package de.evmenix.familie

import android.content.Intent
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import de.evmenix.familie.daten.Aktualisierer
import de.evmenix.familie.daten.Hinweise
import de.evmenix.familie.daten.InstallAntwort
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.ui.AngabenSeite
import de.evmenix.familie.ui.CodeFestlegenSeite
import de.evmenix.familie.ui.EingestelltSeite
import de.evmenix.familie.ui.Hauptblatt
import de.evmenix.familie.ui.MeStartSeite
import de.evmenix.familie.ui.SperreSeite
import de.evmenix.familie.ui.StartSeite
import de.evmenix.familie.ui.theme.EvmeNixTheme
import de.evmenix.familie.ui.theme.grund

/**
 * Das eine Fenster der App. Hält die Sitzung, rahmt die Seiten ein. Die Seite
 * und die Sperre entscheiden sich in der Sitzung; hier wird sie nur gezeigt.
 */
class MainActivity : FragmentActivity() {

    private lateinit var sitzung: Sitzung

    /** Kommt ein Intent, während die App da ist, wird er gleich verarbeitet. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent can come before onCreate has created the session, so the guard keeps the
        // lateinit property from being read uninitialized.
        if (!::sitzung.isInitialized) return
        if (intent.action == Aktualisierer.INSTALL_ANTWORT) {
            InstallAntwort.verarbeiten(this, intent)
        } else {
            // The start-page request is set before the link is read, so a link in the same intent
            // is still handled.
            if (intent.getBooleanExtra("zur_startseite", false)) {
                sitzung.zurStartseite = true
            }
            linkLesen(intent)
        }
    }

    /**
     * Liest einen App-Link aus dem Intent und reicht ihn an die Sitzung weiter.
     */
    private fun linkLesen(intent: Intent?) {
        val link = intent?.data ?: return
        if (link.scheme != "evmenix-familie") return
        // The start hint is cleared before the link goes to the session.
        sitzung.startHinweisWeg()
        sitzung.linkLesen(link.toString())
    }

    /** Die App ist wieder vorne: die Sitzung benachrichtigen und, wenn man drin
     *  ist, die Hinweise planen und nach einer Aktualisierung sehen. */
    override fun onStart() {
        super.onStart()
        if (::sitzung.isInitialized) {
            sitzung.vorne()
            // Hints are scheduled and updates checked only once inside, never on the start or
            // set-up pages.
            if (sitzung.seite == Sitzung.Seite.Drin) {
                Hinweise.planen(applicationContext)
                sitzung.aktualisierungPruefen(false)
            }
        }
    }

    /** Die App ist nicht mehr zu sehen. */
    override fun onStop() {
        super.onStop()
        if (::sitzung.isInitialized) {
            sitzung.hinten()
        }
    }

    override fun onPause() {
        super.onPause()
        Aktualisierer.pausiert()
    }

    /** Zurück: wieder vorne und die Erlaubnis neu prüfen. */
    override fun onResume() {
        super.onResume()
        // This is paired with pausiert() in onPause, so the updater only counts as in front
        // between resume and pause.
        Aktualisierer.vorne = true
        if (::sitzung.isInitialized) sitzung.aktualisierer.erlaubnisNeuPruefen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Außer in einem Debug-Stand: keine Bildschirmfotos und keine Vorschau
        // in der Übersicht der zuletzt genutzten Apps.
        val debug = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // FLAG_SECURE blocks screenshots and the preview in recent apps. Debuggable builds leave
        // it off.
        if (!debug) {
            window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // Durchsichtige Leisten, der Inhalt reicht bis an den Rand
        enableEdgeToEdge(SystemBarStyle.light(0, 0), SystemBarStyle.light(0, 0))
        // The session gets the application context, not this activity.
        sitzung = Sitzung(applicationContext)
        // Wird die Seite wiederhergestellt oder aus dem Verlauf geöffnet, ist der
        // Intent schon verarbeitet und wird nicht noch einmal gelesen.
        val wiederhergestellt = ((intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        // The intent is read only on a fresh launch. After a restore or a launch from history, the
        // same link or install answer would otherwise be handled twice.
        if (savedInstanceState == null && !wiederhergestellt) {
            val intent = getIntent()
            if (intent?.action == Aktualisierer.INSTALL_ANTWORT) {
                InstallAntwort.verarbeiten(this, intent)
            } else {
                linkLesen(intent)
            }
        }
        // Beim Start nach einer Aktualisierung sehen.
        if (sitzung.seite == Sitzung.Seite.Drin) sitzung.aktualisierungPruefen(true)

        setContent {
            EvmeNixTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = grund) {
                    when (sitzung.seite) {
                        // Any pending preview, invitation, mail or open invite shows StartSeite
                        // first. After that, AngabenSeite shows until meDa holds.
                        Sitzung.Seite.Start ->
                            if (sitzung.vorschau != null || sitzung.einladungVorschau != null ||
                                sitzung.mailAn != null || sitzung.einladenOffen ||
                                sitzung.alterWeg
                            ) StartSeite(sitzung)
                            else if (!sitzung.meDa) AngabenSeite(sitzung)
                            else MeStartSeite(sitzung)
                        Sitzung.Seite.Eingestellt -> EingestelltSeite(sitzung)
                        // Code setup comes before the lock and the lock before any preview, so the
                        // lock screen is shown before anything else inside.
                        Sitzung.Seite.Drin ->
                            // Erst den Sperrcode festlegen, dann die Sperre, dann die Seiten.
                            if (sitzung.codeFestlegenNoetig) { CodeFestlegenSeite(sitzung) }
                            else if (sitzung.gesperrt) SperreSeite(sitzung)
                            else if (sitzung.vorschau != null) StartSeite(sitzung)
                            else Hauptblatt(sitzung)
                    }
                }
            }
        }
    }
}
