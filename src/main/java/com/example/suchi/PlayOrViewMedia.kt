package com.example.suchi

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

// tap a bubble — voice toggles play/pause (with status hint), image opens the viewer (unsent messages have no media)
class PlayOrViewMedia(private val msg: ChatMsg, private val player: MutableState<MediaPlayer?>, private val voicePlaying: MutableState<String?>, private val voicePaused: MutableState<Boolean>, private val statusHint: MutableState<String>, private val viewPhoto: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        if (!msg.unsent) {
            // Only voice and image react to a tap; other kinds do nothing.
            if (msg.kind == "voice") {
                togglePlayVoice(player, voicePlaying, voicePaused, statusHint, msg.mediaPath)
            } else if (msg.kind == "image" && msg.mediaPath.isNotEmpty()) {
                // An image with an empty path is skipped, so the viewer never opens empty.
                viewPhoto.value = msg.mediaPath
            }
        }
    }
}
