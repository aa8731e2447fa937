package de.evmenix.familie.ui

import android.content.Context
import android.net.Uri
import de.evmenix.familie.daten.Anhaenge
import de.evmenix.familie.daten.AnhangLesen

/** Reine Hilfe für den Anhang-Baustein: die gewählte Datei einlesen. */
suspend fun dateiLesen(kontext: Context, uri: Uri): AnhangLesen =
    Anhaenge.ausDatei(kontext, uri)
