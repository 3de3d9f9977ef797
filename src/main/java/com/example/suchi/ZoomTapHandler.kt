/*
 * Adds a double-tap gesture to a zoomable view that writes its shared zoomScale and pan states
 * back to their starting values.
 */
package com.example.suchi

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double tap resets zoom and pan. */
class ZoomTapHandler(
    private val zoomScale: MutableState<Float>,
    private val pan: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onDoubleTap is set, so a single tap waits out the double-tap timeout and then does
        // nothing.
        detectTapGestures(
            onDoubleTap = {
                zoomScale.value = 1f
                pan.value = Offset.Zero
            },
        )
    }
}
