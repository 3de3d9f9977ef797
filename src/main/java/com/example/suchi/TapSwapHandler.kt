/*
 * Sends single taps on a composable to the call controller through Compose pointer input.
 */
package com.example.suchi

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap swaps the two video views. */
class TapSwapHandler(
    private val callCtl: CallController,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With no onDoubleTap set, each tap fires at once instead of waiting to rule out a double
        // tap.
        detectTapGestures(
            onTap = {
                callCtl.swapViews()
            },
        )
    }
}
