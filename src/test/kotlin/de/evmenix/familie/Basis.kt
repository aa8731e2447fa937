package de.evmenix.familie

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.evmenix.familie.daten.Tresor
import de.evmenix.familie.daten.Verbindung
import de.evmenix.familie.stubs.Dienst
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Shared frame of the app tests: the server replacement from stubs/ on 127.0.0.1:8010, fresh from
 * its seed for each test; a session stored as the app's own sign-in would store it; MainActivity
 * started from the launcher intent.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Basis {
    @get:Rule
    val compose = createEmptyComposeRule()

    val kontext: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun serverStarten() {
        Dienst.start()
    }

    @After
    fun serverStoppen() {
        Dienst.stop()
    }

    /** A call to the replacement as the app makes it; answers the JSON body. */
    fun anServer(pfad: String, inhalt: JSONObject? = null, schluessel: String? = null): JSONObject {
        val v = URL("http://127.0.0.1:${Dienst.PORT}/familie/v1/$pfad").openConnection() as HttpURLConnection
        schluessel?.let { v.setRequestProperty("Authorization", "Bearer $it") }
        if (inhalt != null) {
            v.requestMethod = "POST"
            v.doOutput = true
            v.setRequestProperty("Content-Type", "application/json")
            v.outputStream.use { it.write(inhalt.toString().toByteArray()) }
        }
        val strom = if (v.responseCode < 400) v.inputStream else v.errorStream
        return JSONObject(strom.use { it.readBytes().decodeToString() })
    }

    /**
     * The session that the app's sign-in stores (the sign-in itself runs into the emptied
     * patterns of Pruefung.kt): key issued by the replacement's `anmelden`, address
     * Verbindung.ZENTRALE. Returns the key.
     */
    fun gespeicherteSitzung(code: String = "K7M2P9QX"): String {
        val antwort = anServer("anmelden", JSONObject().put("code", code).put("name", "Robolectric"))
        val tresor = Tresor(kontext)
        tresor.schluessel = antwort.getString("schluessel")
        tresor.adresse = Verbindung.ZENTRALE
        tresor.vorname = antwort.getString("vorname")
        tresor.traeger = antwort.getString("traeger")
        tresor.traegerTelefon = antwort.getString("traeger_telefon")
        return tresor.schluessel!!
    }

    /** MainActivity as the launcher starts it. */
    fun starten(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent.setClass(kontext, MainActivity::class.java))

    fun text(id: Int, vararg argumente: Any): String = kontext.getString(id, *argumente)

    /** Waits (network, coroutines) until a node shows [text], and returns the first such node. */
    fun warte(text: String, teil: Boolean = true, ms: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = teil).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring = teil).onFirst()
    }

    /** Waits until [bedingung] holds (state on the server or in the app). */
    fun warteBis(ms: Long = 10_000, bedingung: () -> Boolean) = compose.waitUntil(ms) { bedingung() }

    /** Waits until a clickable node shows exactly [t], and returns the first such node. */
    fun knopf(t: String): SemanticsNodeInteraction {
        warteBis { compose.onAllNodes(hasClickAction() and hasText(t)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasClickAction() and hasText(t)).onFirst()
    }

    /** Scrolls to [n] where it sits in a scrolling list, taps it and lets the screen settle. */
    fun tippe(n: SemanticsNodeInteraction) {
        runCatching { n.performScrollTo() }
        n.performClick()
        compose.waitForIdle()
    }

    /** Waits for the one clickable node showing [text], scrolls to it and taps it. */
    fun klick(text: String): SemanticsNodeInteraction {
        warteBis { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Replaces the text of the field labelled [feld] with [wert]. */
    fun tippe(feld: String, wert: String) = compose.onNode(hasSetTextAction() and hasText(feld)).run {
        performTextClearance(); performTextInput(wert)
    }
}
