/*
 * Unlocks the session once a biometric prompt reports success.
 */
package de.evmenix.familie.ui

import androidx.biometric.BiometricPrompt
import de.evmenix.familie.daten.Sitzung

private class GeraetSperreAuthCallback(private val sitzung: Sitzung) :
    BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // Failures and errors use the inherited handlers.
        sitzung.entsperrt()
    }
}
