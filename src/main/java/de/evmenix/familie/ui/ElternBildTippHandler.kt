package de.evmenix.familie.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Doppeltipp: zwischen 1-fach und 2-fach umschalten. */
private class ElternBildTippHandler(private val zoom: MutableFloatState) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Any zoom above 1, including pinch values like 1.5, resets to 1; otherwise it jumps to 2.
        detectTapGestures(onDoubleTap = {
            zoom.floatValue = if (zoom.floatValue > 1f) 1f else 2f
        })
    }
}
