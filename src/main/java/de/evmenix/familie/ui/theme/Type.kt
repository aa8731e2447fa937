/*
 * Defines the text levels handed to MaterialTheme, each built by stil from a size, a line height
 * and an optional weight.
 */
package de.evmenix.familie.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Schriftstufen der App; nicht gesetzte Stufen behalten die Standardwerte.
val Typography = Typography(
    displaySmall = stil(30, 36, FontWeight.Bold),
    headlineSmall = stil(20, 26, FontWeight.SemiBold),
    titleLarge = stil(20, 26, FontWeight.SemiBold),
    titleMedium = stil(16, 22, FontWeight.SemiBold),
    titleSmall = stil(14, 20, FontWeight.SemiBold),
    bodyLarge = stil(14, 20),
    bodyMedium = stil(14, 20),
    bodySmall = stil(12, 16),
    labelLarge = stil(14, 20, FontWeight.SemiBold),
    labelMedium = stil(12, 16, FontWeight.SemiBold),
    labelSmall = stil(12, 16),
)

/**
 * Both numbers become sp, so they follow the user's font scale. For example, stil(14, 20) gives
 * 14sp text on 20sp lines at Normal weight, and letter spacing is zero on every level.
 */
private fun stil(groesse: Int, zeile: Int, gewicht: FontWeight = FontWeight.Normal) =
    TextStyle(
        fontFamily = FontFamily.Default, // Systemschrift
        fontSize = groesse.sp,
        lineHeight = zeile.sp,
        fontWeight = gewicht,
        letterSpacing = 0.sp,
    )
