/*
 * Maps the palette values onto Material 3 colour roles in one light scheme and passes it, with the
 * shared Shapes and Typography, to MaterialTheme for everything wrapped in EvmeNixTheme. Primary,
 * secondary and tertiary all use famBlau, so accent roles look the same.
 */
package de.evmenix.familie.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Das einzige Farbschema der App, kein Hell/Dunkel-Tausch.
// Die Container-Stufen der Fläche bekommen alle die Kartenfarbe.
private val EvmeNixFarben: ColorScheme = lightColorScheme(
    primary = famBlau,
    onPrimary = Color.White,
    primaryContainer = famBlauHell,
    onPrimaryContainer = famBlauGedrueckt,
    secondary = famBlau,
    onSecondary = Color.White,
    secondaryContainer = famBlauHell,
    onSecondaryContainer = famBlauGedrueckt,
    tertiary = famBlau,
    onTertiary = Color.White,
    background = grund,
    onBackground = tinte,
    surface = karte,
    onSurface = tinte,
    surfaceVariant = flaecheGefuellt,
    onSurfaceVariant = tinteLeise,
    surfaceContainerLowest = karte,
    surfaceContainer = karte,
    surfaceContainerHigh = karte,
    surfaceContainerHighest = karte,
    surfaceContainerLow = karte,
    surfaceTint = Color.Transparent,  // keine blaue Tönung der Flächen
    error = fehler,
    onError = Color.White,
    errorContainer = FehlerGrund,
    onErrorContainer = fehler,
    outline = Rand,
    outlineVariant = kartenlinie,
)

/**
 * Wrap screen content in this so Material components read these colours, shapes and text styles;
 * components outside it fall back to the library defaults.
 */
@Composable
fun EvmeNixTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = EvmeNixFarben,
        shapes = Shapes,
        typography = Typography,
        content = content,
    )
}
