/*
 * Renders the inside of one chat bubble by picking the first matching case: an unsent tombstone, a
 * decoded photo, a voice line with a play or pause mark, or plain text. The voice mark is read
 * from the shared voicePlaying and voicePaused states, so the bubble redraws whenever another part
 * of the app changes them. The decoded photo is kept across recompositions for the same file path.
 */
package com.example.suchi

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

// inside the bubble: the text line, or the image (tap opens fullscreen) for a photo
class ChatBubbleContent(private val msg: ChatMsg, private val voicePlaying: MutableState<String?>, private val voicePaused: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Unsent is checked first, so an unsent image or voice message never shows its media or
        // its play mark.
        if (msg.unsent) {
            // unsent — show a neutral tombstone instead of the content
            Text(
                "🚫 message unsent",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color(0xFF9E9E9E),
            )
        } else if (msg.kind == "image" && msg.mediaPath.isNotEmpty()) {
            // Keyed on mediaPath, so the file is decoded once per path and again only if the path
            // changes.
            val bmp = remember(msg.mediaPath) {
                // decodeFile yields null when the file is missing or cannot be decoded, which
                // leads to the text placeholder below.
                BitmapFactory.decodeFile(msg.mediaPath)?.asImageBitmap()
            }
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = "photo — tap to view",
                    modifier = Modifier.widthIn(max = 260.dp).padding(4.dp),
                )
            } else {
                Text("📷 Photo", modifier = Modifier.padding(12.dp))
            }
        } else if (msg.kind == "voice") {
            // Playing needs both conditions: if voicePlaying equals this path but voicePaused is
            // true, the bubble shows ▶️, not ⏸.
            val playing = voicePlaying.value == msg.mediaPath && !voicePaused.value
            // The colour follows the sender: onPrimary for my messages and onSurface for the
            // partner's.
            Text(
                msg.text + if (playing) " ⏸" else " ▶️",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (msg.mine) MaterialTheme.colorScheme.onPrimary
                        else MaterialTheme.colorScheme.onSurface,
            )
        } else {
            // This branch catches every other kind, including an image whose mediaPath is empty.
            Text(
                msg.text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (msg.mine) MaterialTheme.colorScheme.onPrimary
                        else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
