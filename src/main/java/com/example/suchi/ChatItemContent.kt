/*
 * Draws one chat message as a row in a lazy list, using the message at the given index and the
 * shared states held by ChatItemContent. The row right-aligns a column with an optional sender
 * label, a coloured bubble, a disappearing-message countdown and a menu button. The bubble's tap
 * and long-press handlers are built from the same shared states, so a handler that changes one of
 * them makes the row recompose. The countdown is recomputed from tick, so it only moves when tick
 * changes.
 */
package com.example.suchi

import android.media.MediaPlayer
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// State captured by a single chat list item
class ChatItemContent(
    val items: List<ChatMsg>,
    val tick: MutableLongState,
    val msgMenu: MutableState<ChatMsg?>,
    val player: MutableState<MediaPlayer?>,
    val voicePlaying: MutableState<String?>,
    val voicePaused: MutableState<Boolean>,
    val statusHint: MutableState<String>,
    val viewPhoto: MutableState<String?>,
)

/**
 * Called as content(scope, i), where i must be a valid index into items or the lookup throws.
 */
@Composable
operator fun ChatItemContent.invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        /**
         * Gives whole seconds left, truncated toward zero, or -1 when there is no expiry. With
         * expiresAt 10500 and tick 3000 it gives 7, and with tick 10900 it gives 0, so "0 s" shows
         * until a full second past expiry.
         */
        val expIn = if (m.expiresAt > 0) ((m.expiresAt - tick.longValue) / 1000).toInt() else -1
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Column(horizontalAlignment = Alignment.End) {
                // The sender name shows only for other people's messages in a group.
                if (m.groupId.isNotEmpty() && !m.mine && !m.unsent)
                    Text(m.from, modifier = Modifier.padding(end = 6.dp, bottom = 1.dp),
                        color = SUCHI_BLUE, style = MaterialTheme.typography.labelSmall)
                // Unsent is tested first, so it overrides mine.
                val bubbleColor = when {
                    m.unsent -> Color(0xFF2A2A2E)
                    m.mine -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.surface
                }
                Surface(
                    modifier = Modifier.combinedClickable(
                        onLongClick = OpenMessageMenuUnchecked(m, msgMenu),
                        onClick = PlayOrViewMedia(m, player, voicePlaying, voicePaused, statusHint, viewPhoto)),
                    shape = RoundedCornerShape(14.dp),
                    color = bubbleColor
                ) {
                    ChatBubbleContent(m, voicePlaying, voicePaused)()
                }
                // countdown for disappearing messages
                if (!m.unsent && m.expiresAt > 0 && expIn >= 0)
                    Text("💣 ${expIn} s", color = Color(0xFFFF8A65),
                        style = MaterialTheme.typography.labelSmall)
                if (!m.unsent)
                    // Unsent messages get no menu button, though their bubble keeps its long-press
                    // handler.
                    TextButton(onClick = OpenMessageMenu(m, msgMenu),
                        content = {
                Text(
                    text ="\u22ee", color = SUCHI_BLUE, style = MaterialTheme.typography.labelSmall)
            })
            }
        }
    }
