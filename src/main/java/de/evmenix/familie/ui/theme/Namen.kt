package de.evmenix.familie.ui.theme

// Kleingeschriebene Namen, unter denen die Oberfläche die Farben und Formen holt
// (eigene Datei: neben Tinte in Color.kt gäbe tinte denselben Getter getTinte())
val famBlau = FamBlau
val famBlauGedrueckt = FamBlauGedrueckt
val famBlauHell = FamBlauHell
val tinte = Tinte
val tinteLeise = TinteLeise
val kartenlinie = Kartenlinie
val grund = Grund
val flaecheGefuellt = FlaecheGefuellt
val karte = Karte
val fehler = Fehler
val warnen = Warnen
val pauseSchrift = PauseSchrift
val knopfForm = KnopfForm
