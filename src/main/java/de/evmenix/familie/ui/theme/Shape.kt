package de.evmenix.familie.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

// Formen: Knöpfe rund-eckig, Karten leicht gerundet.
val Shapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(18.dp),
)

// Gemeinsame Formen für Knöpfe, Karten und leere Flächen
val knopfForm = RoundedCornerShape(10.dp)
/**
 * Same radius as Shapes.medium, just as knopfForm matches small. They are separate values and must
 * be changed together.
 */
val kartenForm = RoundedCornerShape(12.dp)
val LeerForm = RoundedCornerShape(14.dp)
