package de.evmenix.familie.ui

import de.evmenix.familie.daten.Sitzung

/** Startblatt-Stand neu holen. */
internal suspend fun startBlattLaden(sitzung: Sitzung) { sitzung.startLaden() }
