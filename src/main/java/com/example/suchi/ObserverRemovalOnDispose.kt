/*
 * Removes obs from camLifecycleOwner's lifecycle when the Compose effect is disposed, so it gets
 * no later events.
 */
package com.example.suchi

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverRemovalOnDispose(
    private val camLifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        camLifecycleOwner.lifecycle.removeObserver(obs)
    }
}
