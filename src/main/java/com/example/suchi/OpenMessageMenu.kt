package com.example.suchi

import androidx.compose.runtime.MutableState

// open the in-app action menu for a message (unsent messages have no menu)
class OpenMessageMenu(private val msg: ChatMsg, private val msgMenu: MutableState<ChatMsg?>) : () -> Unit {
    /**
     * Setting the state opens the menu; unsent messages leave it unchanged.
     */
    override fun invoke() {
        if (!msg.unsent) msgMenu.value = msg
    }
}
