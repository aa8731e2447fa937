/*
 * Drives the app's self-update under Robolectric: the check against the stub Dienst, the download,
 * the commit to PackageInstaller, and the installer's status answers delivered back to
 * MainActivity. Progress is followed through Aktualisierer.zustand, both via the texts on screen
 * and by reading the state directly, and some tests set that state by hand on the main thread to
 * reach cases the stub cannot produce. Activity starts are taken from the shadow application's
 * queue through gestartet, which consumes entries, so each expected start has to be taken in the
 * order it happens.
 */
package de.evmenix.familie

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import de.evmenix.familie.daten.Aktualisierer
import de.evmenix.familie.daten.Aktualisierer.Zustand
import de.evmenix.familie.stubs.Dienst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The in-app update from the check to the installer's answer. */
class AktualisierungTest : Basis() {
    private val app get() = kontext as Application
    /**
     * Looked up through Aktualisierer.holen on every access instead of being kept in a field.
     */
    private val aktualisierer get() = Aktualisierer.holen(kontext)

    /**
     * Grants the notification permission and the right to request package installs before each
     * test, so the normal update path runs; fehlerUndErlaubnis withdraws the install right later
     * for its own case.
     */
    @Before
    fun erlauben() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(kontext.packageManager).setCanRequestPackageInstalls(true)
    }

    /** Waits for [bedingung], letting the main looper run meanwhile. */
    private fun bis(bedingung: () -> Boolean) = warteBis { shadowOf(Looper.getMainLooper()).idle(); bedingung() }

    /** The first started activity with [action] (the installer's answer, its confirmation, settings). */
    private fun gestartet(action: String = Aktualisierer.INSTALL_ANTWORT): Intent {
        // Drains started activities one by one until one carries the wanted action; starts with
        // other actions are dropped on the way, and i!! holds because the loop only ends once i
        // has that action.
        var i: Intent? = null
        bis { i = shadowOf(app).nextStartedActivity; i?.action == action }
        return i!!
    }

    /**
     * Asserts that no node shows the text of this resource id at that moment; it does not wait.
     */
    private fun fehlt(id: Int) = compose.onAllNodesWithText(text(id)).assertCountEquals(0)

    @Test
    fun pruefenLadenInstallieren() {
        gespeicherteSitzung()
        // every state the updater passes through
        val zustaende = mutableListOf<Zustand>()
        // Runs on every snapshot write and appends the updater's state only when it differs from
        // the last recorded entry, so repeated writes of an equal state add nothing.
        val beobachter = Snapshot.registerGlobalWriteObserver {
            val z = aktualisierer.zustand
            if (zustaende.lastOrNull() != z) zustaende += z
        }
        starten().use {
            warte(text(R.string.nv_titel))
            warte(text(R.string.nv_satz))
            // app/version said 2 (> versionCode 1); app/datei came with progress up to its size
            val groesse = Dienst.bestand.app.bytes.size.toLong()
            // Stopped before asserting so no later write changes the list while it is checked.
            beobachter.dispose()
            // Needs a Prueft entry and a Laedt entry with more than 256 * 1024 = 262144 bytes
            // loaded and gesamt equal to the stub file's size; the whole list is the failure
            // message.
            assertTrue(zustaende.toString(), Zustand.Prueft in zustaende &&
                zustaende.any { it is Zustand.Laedt && it.geladen > 256 * 1024 && it.gesamt == groesse })
            assertEquals(groesse, aktualisierer.groesse)
            warte(text(R.string.nv_knopf)).performClick()
            warte(text(R.string.nv_installiert_laeuft))
            warte(text(R.string.nv_gleich_neu))
            // the session was committed: its status receiver opens MainActivity with INSTALL_ANTWORT
            assertEquals(MainActivity::class.java.name, gestartet().component?.className)
            // single() fails unless exactly one install session exists, and that session must be
            // for the app's own package.
            assertEquals(kontext.packageName, kontext.packageManager.packageInstaller.allSessions.single().appPackageName)
        }
    }

    @Test
    fun antwortDesInstallers() {
        gespeicherteSitzung()
        // the app installed itself last time: the first check after start installs without a tap
        shadowOf(kontext.packageManager).setInstallSourceInfo(kontext.packageName, kontext.packageName, kontext.packageName)
        // Declared outside use so the second start at the end can build its intent from the same
        // captured answer.
        val antwort: Intent
        starten().use { s ->
            antwort = gestartet()
            // Fakes an installer answer: copies the captured answer intent, adds the status and
            // optionally the confirmation intent, and hands it to the running activity through
            // onNewIntent on the main thread.
            fun geben(status: Int, bestaetigen: Intent? = null) = s.onActivity {
                val i = Intent(antwort).putExtra(PackageInstaller.EXTRA_STATUS, status)
                bestaetigen?.let { b -> i.putExtra(Intent.EXTRA_INTENT, b) }
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, i)
            }
            // the user must confirm: the installer's confirmation is opened
            val bestaetigen = Intent("android.content.pm.action.CONFIRM_INSTALL")
            geben(PackageInstaller.STATUS_PENDING_USER_ACTION, bestaetigen)
            // The confirmation intent passed as EXTRA_INTENT must be started by the app with its
            // own action.
            gestartet(bestaetigen.action!!)
            warte(text(R.string.nv_jetzt_bestaetigen))
            geben(PackageInstaller.STATUS_SUCCESS)
            warte(text(R.string.nv_installiert_laeuft))
            // Success replaces the request to confirm, so that text must be gone.
            fehlt(R.string.nv_jetzt_bestaetigen)
            geben(PackageInstaller.STATUS_FAILURE_ABORTED)
            warte(text(R.string.nv_abgebrochen))
            // once more: the checked file is still there and goes to the installer again
            compose.onAllNodesWithText(text(R.string.nv_knopf))[0].performClick()
            warte(text(R.string.nv_installiert_laeuft))
            // The second commit starts MainActivity with INSTALL_ANTWORT again; this takes that
            // start before further statuses are sent.
            gestartet()
            geben(PackageInstaller.STATUS_FAILURE_STORAGE)
            warte(text(R.string.nv_fehler_platz, "0,3"))
            // A conflict shows the signature text and removes the install button, so no further
            // attempt is offered.
            geben(PackageInstaller.STATUS_FAILURE_CONFLICT)
            warte(text(R.string.nv_fehler_signatur))
            fehlt(R.string.nv_knopf)
        }
        // the answer may also start the app afresh
        starten(Intent(antwort).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))).use {
            gestartet("android.content.pm.action.CONFIRM_INSTALL")
            warte(text(R.string.nv_jetzt_bestaetigen))
        }
    }

    @Test
    fun fehlerUndErlaubnis() {
        gespeicherteSitzung()
        // no connection during the check: "netz", and the hint stays away
        Dienst.stop()
        starten().use { s ->
            warte(text(R.string.erneut))
            // Polls the updater until its check has ended in Fehler with the word netz.
            bis { aktualisierer.zustand == Zustand.Fehler("netz") }
            // The service runs again and a session is stored afresh before retrying.
            Dienst.start()
            gespeicherteSitzung()
            compose.onAllNodesWithText(text(R.string.erneut))[0].performClick()
            warte(text(R.string.gruss_hallo, "Anna"))
            // Even after the retry reaches the greeting, no netz error text is on screen.
            fehlt(R.string.nv_fehler_netz)
            // words the stand-in cannot cause: what the hint says for each
            val saetze = mapOf(
                "unvollstaendig" to text(R.string.nv_fehler_unvollstaendig),
                "platz" to text(R.string.nv_fehler_platz, "0,0"),
                "abgebrochen" to text(R.string.nv_abgebrochen),
            )
            // For each word the state is set on the main thread, its sentence must appear, and the
            // install button must still be there exactly once, so these errors leave another
            // attempt open.
            saetze.forEach { (wort, satz) ->
                s.onActivity { aktualisierer.zustand = Zustand.Fehler(wort) }
                warte(satz, teil = false)
                compose.onAllNodesWithText(text(R.string.nv_knopf)).assertCountEquals(1)
            }
            s.onActivity { aktualisierer.zustand = Zustand.Fehler("signatur") }
            warte(text(R.string.nv_fehler_signatur))
            fehlt(R.string.nv_knopf)
            // nicht_da makes nothing new appear, so waitForIdle settles composition before
            // checking that neither that text nor the earlier signature text is shown.
            s.onActivity { aktualisierer.zustand = Zustand.Fehler("nicht_da") }
            compose.waitForIdle()
            fehlt(R.string.nv_nicht_da)
            fehlt(R.string.nv_fehler_signatur)
        }
        // without the right to install: explain, open the settings, and once allowed offer it
        shadowOf(kontext.packageManager).setCanRequestPackageInstalls(false)
        starten().use { s ->
            warte(text(R.string.nv_satz))
            // Without the install right the check ends in BrauchtErlaubnis, yet the install button
            // is still offered.
            assertEquals(Zustand.BrauchtErlaubnis, aktualisierer.zustand)
            warte(text(R.string.nv_knopf)).performClick()
            warte(text(R.string.nv_erlauben_text))
            warte(text(R.string.nv_einstellungen)).performClick()
            // The settings screen for unknown sources must open for this package, with a package:
            // URI as data.
            val einstellungen = gestartet(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            assertEquals("package:${kontext.packageName}", einstellungen.dataString)
            shadowOf(kontext.packageManager).setCanRequestPackageInstalls(true)
            // Going through STARTED back to RESUMED acts as returning from settings; with the
            // right now granted the updater must reach Bereit.
            s.moveToState(Lifecycle.State.STARTED)
            s.moveToState(Lifecycle.State.RESUMED)
            bis { aktualisierer.zustand == Zustand.Bereit }
        }
    }
}
