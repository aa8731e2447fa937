/*
 * Draws a loop path as a stroke on a Canvas twice as wide as it is tall. A stored SVG path string
 * is parsed, shifted and scaled to fit a 64×30 design box. A faint copy of the whole loop is
 * drawn, and a brighter piece covering 42% of the path's length travels along it once every 2.2 s.
 * When the system animator duration scale is 0, only the full loop is drawn, at full colour.
 */
package de.evmenix.familie.ui

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.evmenix.familie.ui.theme.SchleifenGruen

// Logo-Schleife als animierter Strich: über einer gedämpften Grundschleife
// wandert ein Segment, ein Durchlauf pro Zyklus (2,2 s).
private const val HOEHE = 30f
private const val BREITE = 64f
private const val X0 = 22f
/**
 * X0 and Y0 are subtracted from every path coordinate, so the design box starts at the canvas
 * origin.
 */
private const val Y0 = 39f

private const val SCHLEIFE =
    "M50.92,50.14 L47.40,45.71 A13.30,13.30 0 1,0 47.40,62.29 L60.60,45.71 " +
        "A13.30,13.30 0 1,1 60.60,62.29 L57.08,57.86"

@Composable
fun EvmenixSchleife(modifier: Modifier = Modifier, groesse: Dp = 32.dp) {
    // Systemweit "Animationen entfernen" → statische Darstellung
    val context = LocalContext.current
    // There are no keys, so the setting is read once while the composable stays in the
    // composition; later changes are not picked up.
    val animiert = remember {
        val skala = try {
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            )
        } catch (_: Throwable) {
            // Any failure while reading the setting counts as normal speed, so the animation stays
            // on.
            1f
        }
        skala > 0f
    }

    // Phase 1 and phase 0 both produce the piece from 0 to 0.42 of the length, so the restart
    // causes no visible jump.
    val phase by rememberInfiniteTransition(label = "schleife").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )

    Canvas(modifier = modifier.size(groesse * 2f, groesse)) {
        // Strichstärke nach Höhe
        val strich = size.height * 0.14f
        // The smaller ratio keeps the aspect ratio. For example, on a 64×32 px canvas: 64/64=1 and
        // 32/30≈1.07, so the scale is 1 and the stroke is 4.48 px.
        val scale = minOf(size.width / BREITE, size.height / HOEHE)

        // SVG-Pfad → Compose-Pfad, normiert + skaliert
        val basis = PathParser().parsePathString(SCHLEIFE).toPath().apply {
            // The shift happens before scaling, so the offsets are in design units.
            translate(Offset(-X0, -Y0))
            transform(Matrix().apply { scale(scale, scale) })
        }
        val stil = Stroke(width = strich, cap = StrokeCap.Round, join = StrokeJoin.Round)

        if (!animiert) {
            drawPath(basis, SchleifenGruen, style = stil)
            return@Canvas
        }

        // gedämpfte Ruhe-Schleife, immer sichtbar
        drawPath(basis, SchleifenGruen.copy(alpha = 0.25f), style = stil)

        val pro = PathMeasure().apply { setPath(basis, false) }
        val laenge = pro.length
        val start = phase * laenge
        val segment = Path()
        // For example, at phase 0.8 the piece runs from 0.8L to 1.22L, which passes L, so it is
        // drawn as 0.8L–L plus 0–0.22L.
        val ende = laenge * 0.42f + start // sichtbares Stück
        if (ende <= laenge) {
            // Passing true starts each piece with a move, so the two pieces are not joined by a
            // line.
            pro.getSegment(start, ende, segment, true)
        } else { // Durchlauf umrundet das Ende — Segment zweiteilen
            pro.getSegment(start, laenge, segment, true)
            pro.getSegment(0f, ende - laenge, segment, true)
        }
        drawPath(segment, SchleifenGruen, style = stil)
    }
}
