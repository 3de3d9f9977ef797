/*
 * Clears the keep-screen-on flag when its DisposableEffect is disposed; with a null window,
 * disposal does nothing.
 */
package com.example.suchi

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class ClearKeepScreenOnEffect(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
