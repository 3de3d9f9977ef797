/*
 * Holds one chat message as a value; only unsent can be changed after creation.
 */
package com.example.suchi

data class ChatMsg(
    val id: String,
    val from: String,
    val text: String,
    val mine: Boolean,
    var unsent: Boolean = false,
    val expiresAt: Long = 0L,
    val kind: String = "text",
    val mediaPath: String = "",
    val groupId: String = "",
    val peer: String = ""
)
