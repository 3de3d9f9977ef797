/*
 * Clears the shared menu hint five seconds after it runs inside a coroutine.
 */
package com.example.suchi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// schedule: clear the menu hint after 5s
class ClearMenuHintLater(private val menuHint: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the coroutine is cancelled here, the hint keeps its text.
        delay(5000)
        menuHint.value = ""
    }
}
