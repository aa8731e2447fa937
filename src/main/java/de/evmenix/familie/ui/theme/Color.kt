package de.evmenix.familie.ui.theme

import androidx.compose.ui.graphics.Color

// Farbpalette der App. Es gibt nur diese eine Palette.

// Blau der Bedienfläche
val famBlau = Color(0xFF1976D2)
/**
 * Also used as the text colour on famBlauHell containers in the theme.
 */
val famBlauGedrueckt = Color(0xFF1565C0)        // gedrückter Knopf
val famBlauHell = Color(0xFFE3F2FD)

// Grautöne
val tinte = Color(0xFF353837)                   // Haupttext
val tinteLeise = Color(0xFF5C615F)              // Hilfstext
val Rand = Color(0xFFDFDCD4)                    // Rahmen
val kartenlinie = Color(0xFFE7E4DC)             // Rand einer Karte
val trennlinie = Color(0xFFEDEBE4)
val grund = Color(0xFFFBFAF7)                   // Hintergrund
val flaecheGefuellt = Color(0xFFF4F2ED)
/**
 * Fills surface and every surface container level in the theme.
 */
val karte = Color(0xFFFFFFFF)

// Zustände
val fehler = Color(0xFF9A3535)                  // Fehlermeldung
val FehlerGrund = Color(0xFFFBEDED)
val erledigt = Color(0xFF3F6B43)
val warnen = Color(0xFF8A6414)
val WarnenGrund = Color(0xFFFDFAF2)

val Zahl = Color(0xFFDC2626)
val SchleifenGruen = Color(0xFF8FAD9C)

// Kopfblöcke
val kopfUmgang = Color(0xFFF1EEF7)
val kopfUmgangSchrift = Color(0xFF3E3363)
val kopfFamilie = Color(0xFFEAF1F6)
val kopfFamilieSchrift = Color(0xFF254A66)

// Farben der Reaktions-Leisten
val reaktionGruen = Color(0xFF5E8273)
val reaktionGruenHell = Color(0xFFE9F0EB)
/**
 * This is its own literal, not a reference to fehler, so changing one leaves the other as it was.
 */
val StoppRot = Color(0xFF9A3535)                 // gleiches Rot wie Fehler
val PauseFlaeche = Color(0xFFFBF3E2)
val PauseLinie = Color(0xFFF3DDAB)
/**
 * Also its own literal, so it must be changed together with warnen.
 */
val pauseSchrift = Color(0xFF8A6414)             // gleiche Farbe wie warnen
