/*
 * Composable screens in this file work on a shared Sitzung: they draw its traeger, portal and
 * pauseBis and report outcomes only by calling its methods. SperreSeite chooses between a
 * device-credential prompt and a code entry form. Both lock screens end with Vergessen, whose
 * dialog path through AbmeldenFrage leads to abmelden. Both code forms use CodeFeld, which reduces
 * any input to at most four digits before the caller's state sees it.
 */
package de.evmenix.familie.ui

import android.app.Activity
import android.app.KeyguardManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.withResumed
import de.evmenix.familie.R
import de.evmenix.familie.daten.OhneFachstelleAn
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Sperrregel
import de.evmenix.familie.ui.theme.karte
import de.evmenix.familie.ui.theme.kartenForm
import de.evmenix.familie.ui.theme.tinte
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Bildschirm, wenn Evmenix für diesen Träger eingestellt wurde; verweist, falls
 *  vorhanden, auf das Portal. */
@Composable
fun EingestelltSeite(sitzung: Sitzung) {
    val handler = LocalUriHandler.current
    // The retry coroutine is tied to this scope, so it is cancelled if the page leaves composition
    // before nochEinmalVersuchen finishes.
    val scope = rememberCoroutineScope()
    Seite(traeger = sitzung.traeger) {
        Kasten {
            Text(
                stringResource(R.string.eingestellt_titel), color = tinte,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() },
            )
            Satz(stringResource(R.string.eingestellt_text), farbe = tinte)
            // Copying portal into a local val lets the null check smart-cast it for the click
            // lambda; with no portal the button is not drawn at all.
            val link = sitzung.portal
            if (link != null) {
                Hauptknopf(
                    stringResource(R.string.eingestellt_knopf),
                    onClick = { runCatching { handler.openUri(link) } },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The retry button is shown in every case, with or without a portal.
            Zweitknopf(
                stringResource(R.string.erneut),
                onClick = { scope.launch { nochEinmalVersuchen(sitzung) } },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Sperre. Geräte-Sperre (PIN/Muster/Bio) ist die Regel; nur ohne Sperre am Gerät gibt
 *  es einen eigenen Evmenix-Code. Vergessen → abmelden. */
@Composable
fun SperreSeite(sitzung: Sitzung) {
    // Each composition asks geraetGesichert, so only one of the two lock forms is ever on screen.
    if (sitzung.geraetGesichert()) GeraetSperre(sitzung) else CodeSperre(sitzung)
}

@Composable
private fun GeraetSperre(sitzung: Sitzung) {
    val ctx = LocalContext.current
    // When the context is not a FragmentActivity, activity is null, and both the automatic prompt
    // and the button do nothing.
    val activity = ctx as? FragmentActivity
    val t = stringResource(R.string.sperre_prompt_titel)
    // This launcher serves only the pre-Android-11 path; only RESULT_OK unlocks, and a cancelled
    // confirmation leaves the lock in place.
    val nativ = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { if (it.resultCode == Activity.RESULT_OK) sitzung.entsperrt() }
    val zeigen: () -> Unit = {
        activity?.let { fa ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 on, BiometricPrompt accepts biometrics combined with
                // DEVICE_CREDENTIAL, so one prompt covers fingerprint, face, PIN and pattern.
                val prompt = BiometricPrompt(fa, ContextCompat.getMainExecutor(fa),
                    object : BiometricPrompt.AuthenticationCallback() {
                        // Only success is handled; an error or cancel keeps the lock, and the user
                        // can reopen the prompt with the button.
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            sitzung.entsperrt()
                        }
                    })
                val info = BiometricPrompt.PromptInfo.Builder().setTitle(t)
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                    ).build()
                // authenticate can throw on an unsupported authenticator set; runCatching keeps
                // the screen locked rather than crashing.
                runCatching { prompt.authenticate(info) }
            } else {
                @Suppress("DEPRECATION")
                val km = fa.getSystemService(KeyguardManager::class.java)
                @Suppress("DEPRECATION")
                val intent = km?.createConfirmDeviceCredentialIntent(t, null)
                // createConfirmDeviceCredentialIntent returns null when the keyguard is not
                // secure, so there is nothing to confirm and the session is unlocked directly.
                if (intent == null) sitzung.entsperrt() else nativ.runCatching { launch(intent) }
            }
        }
    }
    // Prompt erst zeigen, wenn die Activity resumed ist.
    LaunchedEffect(Unit) { activity?.lifecycle?.withResumed { zeigen() } }

    Seite(traeger = sitzung.traeger) {
        Kasten {
            Text(stringResource(R.string.sperre_titel), color = tinte,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() })
            // OhneFachstelleAn.an only swaps the explanatory text; the unlock flow is the same.
            Satz(stringResource(
                if (OhneFachstelleAn.an) R.string.sperre_text_ohne else R.string.sperre_text),
                farbe = tinte)
            Hauptknopf(stringResource(R.string.sperre_knopf), onClick = zeigen,
                modifier = Modifier.fillMaxWidth())
        }
        Vergessen(sitzung)
    }
}

@Composable
private fun CodeSperre(sitzung: Sitzung) {
    // The typed code survives configuration changes through rememberSaveable, while falsch is
    // plain remember and resets then.
    var code by rememberSaveable { mutableStateOf("") }
    var falsch by remember { mutableStateOf(false) }
    // This is read once per composition; the check below reads the clock at the tap, as nothing
    // recomposes this body when the pause ends.
    val gesperrt = System.currentTimeMillis() < sitzung.pauseBis
    // Taps during a pause are ignored; otherwise the field is always cleared and falsch shows the
    // opposite of codePruefen. For example, with pauseBis 30000 ms in the future, a tap changes
    // nothing.
    val pruefen = {
        if (System.currentTimeMillis() >= sitzung.pauseBis) { falsch = !sitzung.codePruefen(code); code = "" }
    }
    Seite(traeger = sitzung.traeger) {
        Kasten {
            Text(stringResource(R.string.sperre_titel), color = tinte,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() })
            Satz(stringResource(
                if (OhneFachstelleAn.an) R.string.sperre_code_text_ohne else R.string.sperre_code_text),
                farbe = tinte)
            // The pause message outranks the wrong-code message, so during a pause the field shows
            // sperre_code_pause even if falsch is true.
            val meldung = when {
                System.currentTimeMillis() < sitzung.pauseBis ->
                    stringResource(R.string.sperre_code_pause)
                falsch -> stringResource(R.string.sperre_code_falsch)
                else -> null
            }
            // Typing clears falsch, so an old wrong-code message disappears as soon as the user
            // edits the code.
            CodeFeld(code,
                onWert = { code = it; falsch = false },
                name = stringResource(R.string.sperre_code_feld),
                fehler = meldung, onFertig = pruefen)
            if (meldung != null) Meldung(meldung)
            Hauptknopf(stringResource(R.string.sperre_knopf), onClick = pruefen,
                modifier = Modifier.fillMaxWidth())
        }
        Vergessen(sitzung)
    }
    // The wait is started only while a pause is active, so no timer runs when the lock is open.
    if (gesperrt) {
        // Keying on pauseBis restarts the wait when a new pause is set. The delay is the time
        // left: pauseBis 5000 ms ahead gives delay(5000), and one already past is clamped to 0.
        LaunchedEffect(sitzung.pauseBis) {
            delay((sitzung.pauseBis - System.currentTimeMillis()).coerceAtLeast(0))
            falsch = false
        }
    }
}

@Composable
private fun Vergessen(sitzung: Sitzung) {
    // The dialog flag is plain remember, so an open question is closed after a configuration
    // change.
    var fragen by remember { mutableStateOf(false) }
    Satz(stringResource(R.string.sperre_vergessen_text))
    Zweitknopf(stringResource(R.string.sperre_vergessen), onClick = { fragen = true },
        modifier = Modifier.fillMaxWidth())
    // Both answers close the dialog first; only the confirming one then calls abmelden.
    if (fragen) AbmeldenFrage({ fragen = false; sitzung.abmelden() }, { fragen = false })
}

/** Eigener Evmenix-Code festlegen (4 Stellen, zwei Mal Eintippen). */
@Composable
fun CodeFestlegenSeite(sitzung: Sitzung) {
    var feld by rememberSaveable { mutableStateOf("") }
    var wieder by rememberSaveable { mutableStateOf("") }
    var fehlerTxt by remember { mutableStateOf<Int?>(null) }
    // Checks run in order, validity before match. If feld fails codeGueltig, the result is
    // code_festlegen_kurz; with a valid "1234" and wieder "1243", it is code_festlegen_ungleich.
    // On any error only wieder is cleared and feld is kept.
    val speichern = {
        fehlerTxt = when {
            !Sperrregel.codeGueltig(feld) -> R.string.code_festlegen_kurz
            feld != wieder -> R.string.code_festlegen_ungleich
            else -> null
        }
        if (fehlerTxt == null) sitzung.codeFestlegen(feld) else wieder = ""
    }
    Seite(traeger = sitzung.traeger) {
        Kasten {
            Text(stringResource(R.string.code_festlegen_titel), color = tinte,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() })
            Satz(stringResource(
                if (OhneFachstelleAn.an) R.string.code_festlegen_text_ohne else R.string.code_festlegen_text),
                farbe = tinte)
            val meldung = fehlerTxt?.let { stringResource(it) }
            // This field's onFertig is empty and its action is Next; CodeFeld wires only onDone,
            // so Next falls back to Compose's default move to the next field.
            CodeFeld(feld, { feld = it; fehlerTxt = null },
                stringResource(R.string.code_festlegen_feld), null, ImeAction.Next) {}
            // Only the repeat field carries the error and submits on Done.
            CodeFeld(wieder, { wieder = it; fehlerTxt = null },
                stringResource(R.string.code_festlegen_wieder), meldung, ImeAction.Done, speichern)
            if (meldung != null) Meldung(meldung)
            Hauptknopf(stringResource(R.string.code_festlegen_knopf), onClick = speichern,
                modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Each keystroke or paste goes through the filter before onWert, so "12a345" becomes "1234";
 * callers never hold a non-digit or a fifth character. The password transformation masks the
 * digits, and the error is added to the field's semantics as well.
 */
@Composable
private fun CodeFeld(
    wert: String, onWert: (String) -> Unit, name: String, fehler: String?,
    aktion: ImeAction = ImeAction.Done, onFertig: () -> Unit,
) {
    // Fehler zusätzlich als Semantik des Felds anhängen.
    val sem = if (fehler != null) Modifier.semantics { error(fehler) } else Modifier
    OutlinedTextField(
        value = wert,
        onValueChange = { onWert(it.filter { c -> c in '0'..'9' }.take(4)) },
        modifier = Modifier.fillMaxWidth().then(sem),
        label = { Text(name) }, isError = fehler != null,
        textStyle = MaterialTheme.typography.headlineSmall,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = aktion),
        keyboardActions = KeyboardActions(onDone = { onFertig() }),
        singleLine = true,
    )
}

@Composable
fun AbmeldenFrage(
    onJa: () -> Unit,
    onNein: () -> Unit,
    ohneFachstelle: Boolean = false,
) {
    // Back or a tap outside the dialog calls onNein, the same as the dismiss button; both buttons
    // are at least 48 dp high. ohneFachstelle only picks the body text, and Vergessen uses the
    // default false.
    AlertDialog(
        onDismissRequest = onNein,
        title = AbmeldenFrageTexte.titel,
        text = {
            Text(stringResource(
                if (ohneFachstelle) R.string.abmelden_text_ohne else R.string.abmelden_text))
        },
        confirmButton = {
            TextButton(onClick = onJa, modifier = Modifier.heightIn(min = 48.dp),
                content = AbmeldenFrageTexte.ja)
        },
        dismissButton = {
            TextButton(onClick = onNein, modifier = Modifier.heightIn(min = 48.dp),
                content = AbmeldenFrageTexte.nein)
        },
        shape = kartenForm,
        containerColor = karte,
    )
}
