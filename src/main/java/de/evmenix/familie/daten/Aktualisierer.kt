package de.evmenix.familie.daten

import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Die Aktualisierung der App beim Träger: fragt `app/version`, lädt `app/datei`,
 * prüft Größe, Prüfsumme und Platz und gibt die Datei dem PackageInstaller.
 * Dessen Antwort kommt als INSTALL_ANTWORT an MainActivity ([InstallAntwort]).
 * Eine für die ganze App ([holen]); der Zustand ist Compose-Zustand.
 */
class Aktualisierer private constructor(private val kontext: Context) {

    sealed interface Zustand {
        object Keiner : Zustand
        object Prueft : Zustand
        data class Laedt(val geladen: Long, val gesamt: Long) : Zustand
        object Bereit : Zustand
        object BrauchtErlaubnis : Zustand
        object Installiert : Zustand
        /** wort: netz, nicht_da, abgebrochen, unvollstaendig, platz, signatur. */
        data class Fehler(val wort: String) : Zustand
    }

    companion object {
        const val INSTALL_ANTWORT = "de.evmenix.familie.INSTALL_ANTWORT"
        private const val KANAL = "aktualisierung"

        @Volatile private var einer: Aktualisierer? = null

        fun holen(context: Context): Aktualisierer =
            synchronized(this) {
                einer?.takeIf { it.kontext === context.applicationContext }
                    ?: Aktualisierer(context.applicationContext).also { einer = it }
            }

        /** Ob die App gerade vorne ist (zwischen onResume und onPause). */
        @Volatile var vorne = false

        fun pausiert() {
            vorne = false
        }
    }

    private val sp = kontext.getSharedPreferences("aktualisierer", Context.MODE_PRIVATE)
    private val bereich = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val datei = File(kontext.cacheDir, "aktualisierung.apk")

    /** Die installierte Version (versionCode). */
    val meineVersion: Long = runCatching {
        PackageInfoCompat.getLongVersionCode(kontext.packageManager.getPackageInfo(kontext.packageName, 0))
    }.getOrDefault(0L)

    var startGeprueft = false

    var zustand by mutableStateOf<Zustand>(Zustand.Keiner)
        internal set
    var bestaetigungOffen by mutableStateOf(false)
        internal set
    /** Größe der neuen Version in Bytes. */
    var groesse by mutableLongStateOf(0L)
        private set

    /** Ob seit dem letzten Lauf die erwartete neue Version installiert wurde; mit ihrem Satz. */
    var geradeInstalliert by mutableStateOf(false)
        private set
    var neuSatz by mutableStateOf("")
        private set

    private var laeuft = false
    private var neueVersion = 0L
    private var satz = ""
    private var letzte: Pair<Verbindung, String>? = null

    init {
        val erwartet = sp.getLong("erwartet", 0L)
        if (erwartet in 1..meineVersion) {
            geradeInstalliert = true
            neuSatz = sp.getString("satz", null) ?: ""
            sp.edit().clear().apply()
            datei.delete()
        }
    }

    /**
     * Fragt beim Träger nach einer neueren Version und lädt sie; [fertig] läuft,
     * wenn die Prüfung zu Ende ist. Läuft schon eine, passiert nichts.
     */
    fun pruefenStarten(verbindung: Verbindung, schluessel: String?, fertig: () -> Unit) {
        val s = schluessel ?: return
        if (laeuft || zustand == Zustand.Installiert) return
        laeuft = true
        letzte = verbindung to s
        bereich.launch {
            try {
                pruefen(verbindung, s)
            } finally {
                laeuft = false
            }
            fertig()
        }
    }

    private suspend fun pruefen(verbindung: Verbindung, schluessel: String) {
        zustand = Zustand.Prueft
        bestaetigungOffen = false
        val v = when (val a = verbindung.get("app/version", schluessel, false)) {
            is Verbindung.Antwort.Ok -> a.json
            is Verbindung.Antwort.Fehler -> {
                zustand = Zustand.Fehler(if (a.wort == "nicht_da" || a.code == 404) "nicht_da" else "netz")
                return
            }
        }
        neueVersion = v.optLong("version")
        if (neueVersion <= meineVersion) {
            zustand = Zustand.Keiner
            return
        }
        groesse = v.optLong("groesse")
        satz = v.optString("satz")
        val sha = v.optString("sha256")
        // Schon geladen und geprüft: nicht noch einmal holen.
        if (!(datei.length() == groesse && withContext(Dispatchers.IO) { pruefsumme(datei) }.equals(sha, true))) {
            datei.delete()
            if (datei.parentFile!!.usableSpace < groesse) {
                zustand = Zustand.Fehler("platz")
                return
            }
            zustand = Zustand.Laedt(0, groesse)
            val code = verbindung.laden("app/datei", schluessel, datei) { geladen, gesamt ->
                zustand = Zustand.Laedt(geladen, if (gesamt > 0) gesamt else groesse)
            }
            val wort = when {
                code == 404 -> "nicht_da"
                code == -1 -> if (datei.length() > 0) "unvollstaendig" else "netz"
                code != 200 -> "abgebrochen"
                datei.length() != groesse -> "unvollstaendig"
                !withContext(Dispatchers.IO) { pruefsumme(datei) }.equals(sha, true) -> "signatur"
                else -> null
            }
            if (wort != null) {
                datei.delete()
                zustand = Zustand.Fehler(wort)
                return
            }
        }
        zustand = if (erlaubt()) Zustand.Bereit else Zustand.BrauchtErlaubnis
        if (!vorne) mitteilen()
    }

    private fun pruefsumme(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ein ->
            val puffer = ByteArray(64 * 1024)
            while (true) {
                val n = ein.read(puffer)
                if (n < 0) break
                md.update(puffer, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Darf die App Pakete installieren? */
    private fun erlaubt() = kontext.packageManager.canRequestPackageInstalls()

    /**
     * Still, ohne Rückfrage, geht es ab Android 12, wenn die App installieren darf
     * und sich selbst zuletzt installiert hat.
     */
    fun stillMoeglich(): Boolean =
        Build.VERSION.SDK_INT >= 31 && erlaubt() && runCatching {
            kontext.packageManager.getInstallSourceInfo(kontext.packageName).installingPackageName
        }.getOrNull() == kontext.packageName

    /** Die Erlaubnis kann in den Einstellungen geändert worden sein. */
    fun erlaubnisNeuPruefen() {
        if (zustand == Zustand.BrauchtErlaubnis && erlaubt()) zustand = Zustand.Bereit
        else if (zustand == Zustand.Bereit && !erlaubt()) zustand = Zustand.BrauchtErlaubnis
    }

    /** Gibt die geladene Datei dem PackageInstaller. */
    fun installieren() {
        if (!erlaubt()) {
            zustand = Zustand.BrauchtErlaubnis
            return
        }
        sp.edit().putLong("erwartet", neueVersion).putString("satz", satz).apply()
        zustand = Zustand.Installiert
        bestaetigungOffen = false
        bereich.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    val installer = kontext.packageManager.packageInstaller
                    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    params.setAppPackageName(kontext.packageName)
                    params.setSize(datei.length())
                    if (Build.VERSION.SDK_INT >= 31) {
                        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                    val id = installer.createSession(params)
                    installer.openSession(id).use { sitzung ->
                        datei.inputStream().use { ein ->
                            sitzung.openWrite("app.apk", 0, datei.length()).use { aus ->
                                ein.copyTo(aus)
                                sitzung.fsync(aus)
                            }
                        }
                        val antwort = zurApp(kontext).setAction(INSTALL_ANTWORT)
                        val pi = PendingIntent.getActivity(kontext, id, antwort,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                        sitzung.commit(pi.intentSender)
                    }
                }.isSuccess
            }
            if (!ok) zustand = Zustand.Fehler("abgebrochen")
        }
    }

    /** Nach einem Fehler: liegt die geprüfte Datei noch da, gleich einspielen, sonst neu prüfen. */
    fun nochEinmal() {
        val (v, s) = letzte ?: return
        val fehler = zustand as? Zustand.Fehler
        if (fehler?.wort == "abgebrochen" && groesse > 0 && datei.length() == groesse) installieren()
        else pruefenStarten(v, s) { }
    }

    /** Liegt die App hinten, sagt eine Mitteilung, dass die neue Version bereit ist. */
    private fun mitteilen() {
        val tipp = PendingIntent.getActivity(kontext, 1, zurApp(kontext),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        kontext.mitteilung(KANAL, "nv_kanal", KANAL.hashCode(), tipp, "nv_hinweis_titel", "nv_hinweis_text")
    }
}
