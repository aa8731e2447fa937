package de.evmenix.familie.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Das einzige Farbschema der App, kein Hell/Dunkel-Tausch.
// Die Container-Stufen der Fläche bekommen alle die Kartenfarbe.
private val EvmeNixFarben: ColorScheme = lightColorScheme(
    primary = FamBlau,
    onPrimary = Color.White,
    primaryContainer = FamBlauHell,
    onPrimaryContainer = FamBlauGedrueckt,
    secondary = FamBlau,
    onSecondary = Color.White,
    secondaryContainer = FamBlauHell,
    onSecondaryContainer = FamBlauGedrueckt,
    tertiary = FamBlau,
    onTertiary = Color.White,
    background = Grund,
    onBackground = Tinte,
    surface = Karte,
    onSurface = Tinte,
    surfaceVariant = FlaecheGefuellt,
    onSurfaceVariant = TinteLeise,
    surfaceContainerLowest = Karte,
    surfaceContainer = Karte,
    surfaceContainerHigh = Karte,
    surfaceContainerHighest = Karte,
    surfaceContainerLow = Karte,
    surfaceTint = Color.Transparent,  // keine blaue Tönung der Flächen
    error = Fehler,
    onError = Color.White,
    errorContainer = FehlerGrund,
    onErrorContainer = Fehler,
    outline = Rand,
    outlineVariant = Kartenlinie,
)

/**
 * Content outside this wrapper gets the Material defaults instead of the app colours, shapes and
 * fonts.
 */
@Composable
fun EvmeNixTheme(content: @Composable () -> Unit) {
    // Shapes and Typography are this package's vals. Scheme roles not set above, such as
    // tertiaryContainer, keep the lightColorScheme defaults.
    MaterialTheme(
        colorScheme = EvmeNixFarben,
        shapes = Shapes,
        typography = Typography,
        content = content,
    )
}
