/*
 * Turns pointer drags into a running offset kept in shared Compose state, so anything reading
 * cornerDrag follows the finger.
 */
package com.example.suchi

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class CornerDragHandler(
    private val cornerDrag: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, drag ->
            change.consume()
            // Deltas add up: starting at (0,0), drags of (5,2) then (3,-1) leave (8,1).
            cornerDrag.value = cornerDrag.value + drag
        }
    }
}
