/*
 * Exercises sign-in against the stub Dienst by driving MainActivity's Compose screens and then
 * checking the stub's stored data. Where a test skips a step, it writes into the activity's
 * Sitzung, reached by reflection, such as a preview or a suggested code, and the screen goes on
 * from there. Reads and writes of Dienst.bestand happen while holding its lock, because the stub
 * server works on the same objects, and checks that depend on changes made on the server side poll
 * with warteBis.
 */
package de.evmenix.familie

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.test.core.app.ActivityScenario
import com.google.zxing.client.android.Intents
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Tresor
import de.evmenix.familie.stubs.Dienst
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The code page, invitations, the provider closed down, signing out.
 * Typed and scanned codes and links run into the emptied patterns of Pruefung.kt; these tests
 * take the code page up to them and go on from the state the app would reach past them.
 */
class AnmeldenTest : Basis() {

    /**
     * Reads the private field named sitzung from the activity on its main thread; renaming that
     * field breaks every test that uses this helper.
     */
    private fun sitzung(s: ActivityScenario<MainActivity>): Sitzung {
        // lateinit works here because onActivity runs its block before it returns.
        lateinit var x: Sitzung
        s.onActivity { x = MainActivity::class.java.getDeclaredField("sitzung").apply { isAccessible = true }.get(it) as Sitzung }
        return x
    }

    /** Fresh install: the code page is reached from AngabenSeite when one is too young ("me_alter_weg"). */
    private fun zurCodeSeite(): ActivityScenario<MainActivity> {
        val s = starten()
        warte(text(R.string.me_angaben_titel))
        tippe(text(R.string.me_vorname), "Lea")
        tippe(text(R.string.me_nachname), "Berger")
        // A birth date exactly 15 years back, typed as dd.MM.yyyy, makes the person 15, which
        // leads to the me_alter_weg choice.
        tippe(text(R.string.me_geburtsdatum), LocalDate.now().minusYears(15).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
        klick(text(R.string.me_angaben_knopf))
        klick(text(R.string.me_alter_weg))
        warte(text(R.string.start_titel))
        return s
    }

    /** Anna invites the other parent from her overview: the code he receives. */
    private fun einladungVonAnna(): String {
        // Signs Anna in with the group code and keeps her key, which authorises the invitation
        // call for case 41 on the next line.
        val anna = anServer("anmelden", JSONObject().put("code", "K7M2P9QX").put("name", "Anna")).getString("schluessel")
        anServer("fall/41/einladung", JSONObject(), anna)
        // The invitation code is read straight from the stub's store, not from a screen.
        return synchronized(Dienst.bestand) { Dienst.bestand.faelle.getValue(41).getJSONObject("einladung").getString("code") }
    }

    @Test
    fun gruppencodeVorschauAblehnen() { // from the preview the central answer gives
        val s = zurCodeSeite()
        val a = anServer("code", JSONObject().put("code", "K7M2P9QX"))
        // Builds the preview field by field from the server's code answer, so the screen shows it
        // without a code being entered.
        sitzung(s).vorschau = Sitzung.CodeVorschau(
            "K7M2P9QX", a.getString("adresse"), a.getString("name"), a.getString("traeger"), a.getString("fachkraft"), a.getBoolean("schutz"),
        )
        warte(text(R.string.ja_titel, "Anna Berger"))
        warte(text(R.string.ja_traeger, "Kinder- und Familienhilfe Musterstadt"))
        warte(text(R.string.ja_fachkraft, "Frau Lehmann"))
        klick(text(R.string.nein_knopf))
        warte(text(R.string.start_nein_danach))
        // Declining must leave no key stored.
        assertNull(Tresor(kontext).schluessel)
    }

    @Test
    fun qrScannenFragtNachDerKamera() { // up to the scanner (its answer runs into Pruefung's blanks)
        val s = zurCodeSeite()
        klick(text(R.string.anmelden_scannen))
        // The tap must request only the camera permission; the request is then answered as denied
        // by calling the result callback directly.
        s.onActivity { a ->
            val frage = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), frage.requestedPermissions.toList())
            a.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        warte(text(R.string.anmelden_kamera_verwehrt))
        // With the permission now granted, the second tap starts the scanner instead of asking
        // again.
        shadowOf(kontext as Application).grantPermissions(Manifest.permission.CAMERA)
        klick(text(R.string.anmelden_scannen))
        s.onActivity { a ->
            val scan = shadowOf(a).nextStartedActivityForResult.intent
            assertTrue(scan.component!!.className.endsWith("CaptureActivity"))
            assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS))
        }
    }

    @Test
    fun einladungAnnehmen() { // from the code field holding the 6 digits (typing runs into codeImFeld's blank)
        val s = zurCodeSeite()
        // Setting codeVorschlag fills the code field without typing.
        sitzung(s).codeVorschlag = einladungVonAnna()
        klick(text(R.string.start_weiter))
        warte(text(R.string.karte_titel, "Anna Berger"))
        tippe(text(R.string.einladen_vorname), "Tom")
        tippe(text(R.string.einladen_nachname), "Berger")
        tippe(text(R.string.einladen_email), "tom@example.org")
        klick(text(R.string.karte_ja))
        warte(text(R.string.mail_satz, "tom@example.org"))
        // The stub must now record the invitation as wartet, with Tom's email under angenommen.
        val e = synchronized(Dienst.bestand) { Dienst.bestand.faelle.getValue(41).getJSONObject("einladung") }
        assertEquals("wartet", e.getString("stand"))
        assertEquals("tom@example.org", e.getJSONObject("angenommen").getString("email"))
    }

    @Test
    fun einladungOhneCodeAnfordern() {
        zurCodeSeite()
        klick(text(R.string.start_ohne_knopf))
        warte(text(R.string.einladen_titel))
        tippe(text(R.string.einladen_vorname), "Tom")
        tippe(text(R.string.einladen_nachname), "Berger")
        tippe(text(R.string.einladen_email), "tom@example.org")
        klick(text(R.string.einladen_knopf))
        warte(text(R.string.mail_satz, "tom@example.org"))
        // Exactly one record must have been created, carrying the email typed on the form.
        val angelegt = synchronized(Dienst.bestand) { Dienst.bestand.angelegt }
        assertEquals(1, angelegt.length())
        assertEquals("tom@example.org", angelegt.getJSONObject(0).getString("email"))
    }

    @Test
    fun traegerEingestellt() {
        gespeicherteSitzung()
        // The provider is marked eingestellt before the start and cleared again before erneut, so
        // the retry reaches the greeting.
        synchronized(Dienst.bestand) { Dienst.bestand.traeger.put("eingestellt", true) }
        starten()
        warte(text(R.string.eingestellt_titel))
        synchronized(Dienst.bestand) { Dienst.bestand.traeger.put("eingestellt", false) }
        klick(text(R.string.erneut))
        warte(text(R.string.gruss_hallo, "Anna"))
    }

    @Test
    fun abmelden() {
        // Keeps the saved session's key to check afterwards that the server no longer accepts it.
        val schluessel = gespeicherteSitzung()
        starten()
        warte(text(R.string.gruss_hallo, "Anna"))
        klick(text(R.string.abmelden))
        warte(text(R.string.abmelden_frage))
        klick(text(R.string.abmelden_ja))
        warte(text(R.string.me_angaben_titel))
        assertNull(Tresor(kontext).schluessel)
        // Polled, since the key's removal on the stub may come after the screen has changed.
        warteBis { synchronized(Dienst.bestand) { !Dienst.bestand.schluessel.containsKey(schluessel) } }
        // A request with the old key must now be answered with the fehler abgemeldet.
        assertEquals("abgemeldet", anServer("start", schluessel = schluessel).getString("fehler"))
    }

    @Test
    fun codeSeitePruefen() { // the code page's own checks before any server call, and declining an invitation
        val s = zurCodeSeite()
        warte(text(R.string.start_ohne_knopf))
        klick(text(R.string.start_weiter))
        warte(text(R.string.start_code_leer_beide))
        // Each pair is a code and its expected error: 4 digits, 5 digits, and 6 digits that belong
        // to no invitation.
        val faelle = listOf("1234" to R.string.code_vier_ziffern, "12345" to R.string.code_form_beide, "111111" to R.string.einladung_code_fremd)
        for ((code, fehler) in faelle) {
            sitzung(s).codeVorschlag = code
            klick(text(R.string.start_weiter))
            warte(text(fehler))
        }
        sitzung(s).codeVorschlag = einladungVonAnna()
        klick(text(R.string.start_weiter))
        warte(text(R.string.karte_titel, "Anna Berger"))
        klick(text(R.string.karte_nein))
        warte(text(R.string.karte_nein_danach))
        // Declining the card must set the invitation's stand to nicht_angenommen on the stub; it
        // is polled until it does.
        warteBis { synchronized(Dienst.bestand) { Dienst.bestand.faelle.getValue(41).getJSONObject("einladung").getString("stand") } == "nicht_angenommen" }
    }
}
