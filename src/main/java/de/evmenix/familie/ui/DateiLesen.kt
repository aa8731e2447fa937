package de.evmenix.familie.ui

import android.content.Context
import android.net.Uri
import de.evmenix.familie.daten.Anhaenge
import de.evmenix.familie.daten.AnhangLesen

/** Liest die gewählte Datei als Anhang ein. */
suspend fun dateiLesen(kontext: Context, uri: Uri): AnhangLesen =
    Anhaenge.ausDatei(kontext, uri)
