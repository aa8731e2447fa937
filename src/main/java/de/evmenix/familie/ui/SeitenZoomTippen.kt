package de.evmenix.familie.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

private fun Modifier.seitenZoomTippen(zoom: MutableFloatState): Modifier =
    pointerInput(Unit) {
        // Doppeltippen wechselt zwischen einfacher und doppelter Vergroesserung
        detectTapGestures(onDoubleTap = { _ -> zoom.value = if (zoom.value > 1f) 1f else 2f })
    }
