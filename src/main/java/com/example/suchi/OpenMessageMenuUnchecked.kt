package com.example.suchi

import androidx.compose.runtime.MutableState

// open the in-app action menu for a message
class OpenMessageMenuUnchecked(private val msg: ChatMsg, private val msgMenu: MutableState<ChatMsg?>) : () -> Unit {
    override fun invoke() {
        // No unsent check here, unlike OpenMessageMenu; unsent messages open too.
        msgMenu.value = msg
    }
}
