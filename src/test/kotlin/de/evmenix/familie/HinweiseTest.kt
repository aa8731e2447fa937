/*
 * Drives background hints end to end under Robolectric. It starts the app from a stored session
 * and grants notification leave, then takes the single periodic job planned at start and runs it
 * by hand through lauf. Between runs the test changes the stub server's data and the local clock,
 * and checks the shadowed NotificationManager after each run. The default time zone is shared JVM
 * state: ortszeit changes it and zoneZurueck restores it after the test. The steps must keep their
 * order, since the seen stand has to be stored before the runs are judged.
 */
package de.evmenix.familie

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.platform.app.InstrumentationRegistry
import de.evmenix.familie.daten.Hinweise
import de.evmenix.familie.stubs.Dienst
import de.evmenix.familie.stubs.iso
import de.evmenix.familie.stubs.jetzt
import de.evmenix.familie.stubs.liste
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

/** Background hints, from the scheduled run to the notification, its tap and sign-out. */
class HinweiseTest : Basis() {
    /**
     * The cast lets shadowOf(app) return the shadow application, which grants permissions and
     * reports started activities.
     */
    private val app get() = kontext as Application
    /**
     * Captured when the test instance is built, before any ortszeit call, so it holds the zone the
     * test started with.
     */
    private val zone = TimeZone.getDefault()

    /**
     * The default zone is process-wide, so the change ortszeit makes would otherwise carry into
     * later tests.
     */
    @After
    fun zoneZurueck() = TimeZone.setDefault(zone)

    /** Local time is now [stunde]:00, whenever the test runs. */
    private fun ortszeit(stunde: Int) {
        // The offset is the target minute of the day minus the current UTC minute of the day. For
        // example, at UTC 20:30 with stunde 12 it is 720 − 1230 = −510 minutes, or UTC−08:30.
        // Seconds are dropped, so local time lands within the current minute of stunde:00.
        var versatz = stunde * 60 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60
        // Folding keeps the offset within ±12 hours. For example, at UTC 23:00 with stunde 3 the
        // raw value is 180 − 1380 = −1200, which becomes +240, or UTC+04:00, giving 03:00 on the
        // next day.
        if (versatz > 12 * 60) versatz -= 24 * 60
        if (versatz < -12 * 60) versatz += 24 * 60
        // ZoneOffset.ofTotalSeconds accepts only ±18 hours, which the folding above guarantees.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(versatz * 60)))
    }

    /**
     * Each check first runs everything posted to the main looper, so callbacks such as jobFinished
     * and started intents are delivered before the condition is read.
     */
    private fun bis(bedingung: () -> Boolean) = warteBis { shadowOf(Looper.getMainLooper()).idle(); bedingung() }

    /**
     * Matches the text or the content description as a substring and takes the first match. The
     * node is scrolled into view before the click.
     */
    private fun tippe(t: String) =
        compose.onAllNodes(hasText(t, substring = true) or hasContentDescription(t, substring = true))[0]
            .performScrollTo().performClick()

    /** One run of the job, as the scheduler starts it. */
    private fun lauf(auftrag: JobInfo) {
        val dienst = Robolectric.buildService(Hinweise.Dienst::class.java).create().get()
        // Only the job id and extras come from the planned job; the other arguments are empty
        // values.
        val p = JobParameters(null, null, auftrag.id, auftrag.extras, Bundle(), null, 0, false, false, false, null, null, null)
        // A true result means the work goes on asynchronously, so the next line waits until the
        // shadow records jobFinished.
        assertTrue(dienst.onStartJob(p))
        bis { Shadow.extract<ShadowJobService>(dienst).isJobFinished }
    }

    @Test
    fun vomGeplantenLaufZurMitteilungUndZurueck() {
        // Noon, so the first runs count as daytime.
        ortszeit(12)
        val schluessel = gespeicherteSitzung()
        val js = kontext.getSystemService(JobScheduler::class.java)!!
        val nm = kontext.getSystemService(NotificationManager::class.java)!!
        val mitteilungen = shadowOf(nm)
        val gruss = text(R.string.gruss_hallo, "Anna")
        starten().use { s ->
            // asked once for leave to notify
            warte(text(R.string.erlaubnis_titel))
            compose.onAllNodesWithText(text(R.string.erlaubnis_ja))[0].performClick()
            s.onActivity {
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
                    shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
            }
            // Under Robolectric the request dialog gets no answer, so the grant is set on the
            // shadow application.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // planned on start; the overview marked Anna's current stand as seen
            val auftrag = js.allPendingJobs.single()
            assertEquals(Hinweise.Dienst::class.java.name, auftrag.service.className)
            assertTrue(auftrag.isPeriodic)
            val stand = anServer("hinweise", schluessel = schluessel).getString("stand")
            bis { kontext.getSharedPreferences("hinweise", Context.MODE_PRIVATE).getString("gesehen", null) == stand }
            warte(gruss)
            tippe(text(R.string.kontaktdaten))
            // Waits until the start page is gone, so its return after the tap can be observed.
            compose.waitUntil { compose.onAllNodesWithText(gruss).fetchSemanticsNodes().isEmpty() }
            // Tom opening his app is nothing new for Anna: no notification
            val tom = anServer("anmelden", JSONObject().put("code", "H4N8R3TW").put("name", "Tom")).getString("schluessel")
            anServer("start", schluessel = tom)
            anServer("gesehen", JSONObject(), tom)
            // New activity by another parent gives no notification.
            lauf(auftrag)
            assertTrue(mitteilungen.allNotifications.isEmpty())
            // the specialist writes to Anna; at night the run does not ask, by day it tells
            synchronized(Dienst.bestand) {
                Dienst.bestand.faelle.getValue(41).liste("nachrichten").put(JSONObject().put("id", Dienst.bestand.neueId())
                    .put("person", 1).put("von_fachkraft", true).put("text", "Bitte rufen Sie mich an.").put("am", iso(jetzt())))
            }
            ortszeit(3)
            lauf(auftrag)
            assertTrue(mitteilungen.allNotifications.isEmpty())
            // Back at noon, the same unseen message now gives exactly one notification.
            ortszeit(12)
            lauf(auftrag)
            val n = mitteilungen.allNotifications.single()
            assertEquals(text(R.string.hinweis_titel), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals(text(R.string.hinweis_text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals(text(R.string.hinweis_kanal), nm.getNotificationChannel(n.channelId).name)
            // the tap opens the app on its start page, which marks the stand as seen
            n.contentIntent.send()
            var tipp: Intent? = null
            // nextStartedActivity consumes each intent it returns, so the loop pulls intents until
            // the one for MainActivity appears.
            bis { tipp = shadowOf(app).nextStartedActivity; tipp?.component?.className == MainActivity::class.java.name }
            assertTrue(tipp!!.getBooleanExtra("zur_startseite", false))
            // Hands the intent to the running activity as a new intent, not as a fresh launch.
            s.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tipp) }
            warte(gruss)
            bis { mitteilungen.allNotifications.isEmpty() }
            // sign-out ends it
            tippe(text(R.string.abmelden))
            warte(text(R.string.abmelden_ja)).performClick()
            // Sign-out must both cancel the planned job and make the server drop the session key.
            bis { js.allPendingJobs.isEmpty() && schluessel !in Dienst.bestand.schluessel }
        }
    }
}
