/*
 * Provides ready-made composable lambdas that hold the fixed text, emoji and small icon content
 * for buttons, dialogs, text fields, menus and call controls. Each entry is a val that is built
 * once, when the object is first accessed, so every caller gets the same lambda instance on every
 * recomposition. No entry takes parameters or captures local state; each one reads only
 * SUCHI_TEAL, MaterialTheme values, literal colors or the VideoCamIcon and PhoneIcon calls.
 * Entries with a RowScope receiver fit slots typed RowScope.() -> Unit, such as Material3 button
 * content, and the rest fit slots with no receiver.
 */
package com.example.suchi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, non-capturing composable slots (labels, button contents, icons) used by the screens.
internal object ComposableSingletons {
  /**
   * Has no receiver, so any plain slot can take it. The padding sits on the Text itself, so the
   * container that hosts it sizes to the text plus 6dp on each side horizontally and 2dp
   * vertically.
   */
  internal val bestValueBadge: @Composable () -> Unit = {
    Text(
      text = "BEST VALUE",
      modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
      color = Color(0xFF0D0D0F),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * The body never uses the RowScope receiver. The receiver is there only so the lambda's type
   * matches a row-content slot, and changing it to () -> Unit would make those call sites fail to
   * compile.
   */
  internal val subscribeYearlyLabel: @Composable RowScope.() -> Unit = {
    Text("Subscribe Yearly 🔐")
  }

  internal val subscribeMonthlyLabel: @Composable RowScope.() -> Unit = {
    Text("Subscribe Monthly")
  }

  /**
   * SUCHI_TEAL is read each time the lambda runs, so this label picks up any change to that
   * top-level value.
   */
  internal val restorePurchaseLabel: @Composable RowScope.() -> Unit = {
    Text("Restore purchase", color = SUCHI_TEAL)
  }

  internal val backToCalculatorLabel: @Composable RowScope.() -> Unit = {
    Text("🔒 Back to calculator", color = Color(0xFF9E9E9E))
  }

  internal val myNameLabel: @Composable () -> Unit = {
    Text("My name")
  }

  internal val startChatLabel: @Composable RowScope.() -> Unit = {
    Text("Start Chat 🔐")
  }

  /**
   * Both call icons tint to white and pass only a size: 22dp for video and 20dp for voice.
   */
  internal val videoCallIcon: @Composable () -> Unit = {
    VideoCamIcon(Color.White, 22.dp)
  }

  internal val voiceCallIcon: @Composable () -> Unit = {
    PhoneIcon(Color.White, 20.dp)
  }

  internal val lockIcon: @Composable () -> Unit = {
    Text("🔒", fontSize = 20.sp)
  }

  /**
   * softWrap = false together with maxLines = 1 keeps the label on one line. In a narrow slot the
   * text is cut off by Text's default clip overflow rather than wrapping.
   */
  internal val addIdLabel: @Composable () -> Unit = {
    Text("Add ID", softWrap = false, maxLines = 1)
  }

  internal val addContactIcon: @Composable () -> Unit = {
    Text("➕", color = SUCHI_TEAL, fontSize = 20.sp)
  }

  /**
   * This is the same content as removeGroupIcon but a distinct instance. The two can diverge
   * without affecting each other.
   */
  internal val removeContactIcon: @Composable RowScope.() -> Unit = {
    Text("🗑", color = Color(0xFFFF8A65))
  }

  internal val galleryIcon: @Composable RowScope.() -> Unit = {
    Text("🖼", color = SUCHI_TEAL)
  }

  internal val removeGroupIcon: @Composable RowScope.() -> Unit = {
    Text("🗑", color = Color(0xFFFF8A65))
  }

  internal val resumeCallLabel: @Composable RowScope.() -> Unit = {
    Text("▶️ Resume", color = SUCHI_TEAL)
  }

  internal val addMemberLabel: @Composable RowScope.() -> Unit = {
    Text("➕ Add", color = SUCHI_TEAL)
  }

  internal val replyLabel: @Composable RowScope.() -> Unit = {
    Text("💬 Reply", color = SUCHI_TEAL)
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("🗑 Delete", color = Color(0xFFFF5252))
  }

  internal val blockLabel: @Composable RowScope.() -> Unit = {
    Text("🚫 Block", color = Color(0xFFBDBDBD))
  }

  internal val reportLabel: @Composable RowScope.() -> Unit = {
    Text("🚩 Report", color = Color(0xFFFFB74D))
  }

  /**
   * labelSmall is resolved from the MaterialTheme in effect where the lambda is composed, not
   * where it is declared.
   */
  internal val optionsLabel: @Composable RowScope.() -> Unit = {
    Text("⋯ options", color = Color(0xFF9E9E9E), style = MaterialTheme.typography.labelSmall)
  }

  internal val messagePlaceholder: @Composable () -> Unit = {
    Text("Message…")
  }

  internal val attachIcon: @Composable () -> Unit = {
    Text("📎", fontSize = 24.sp)
  }

  internal val cameraItemText: @Composable () -> Unit = {
    Text("📸  Camera — never touches the gallery")
  }

  internal val photoOrVideoItemText: @Composable () -> Unit = {
    Text("🖼  Photo or video")
  }

  /**
   * size is applied before background, so the circle is painted over the full fixed 42dp box.
   * contentAlignment centers the arrow inside that circle.
   */
  internal val sendIcon: @Composable () -> Unit = {
    Box(
      modifier = Modifier
          .size(42.dp)
          .background(SUCHI_TEAL, CircleShape),
      contentAlignment = Alignment.Center
    ) {
      Text("➤", color = Color(0xFF0B0B0F), fontSize = 20.sp)
    }
  }

  /**
   * The padding enlarges the glyph's bounds by 20dp on each side horizontally and 6dp vertically,
   * which widens the area the caller's container measures.
   */
  internal val scrollDownIcon: @Composable () -> Unit = {
    Text("▼", modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = SUCHI_TEAL, fontSize = 16.sp)
  }

  internal val viewBiggerLabel: @Composable RowScope.() -> Unit = {
    Text("👁 View bigger", style = MaterialTheme.typography.titleMedium)
  }

  internal val deletePhotoLabel: @Composable RowScope.() -> Unit = {
    Text("🗑 Delete photo", color = Color(0xFFFF5252), style = MaterialTheme.typography.titleMedium)
  }

  /**
   * Each "Cancel" entry in this object (the message menu, delete menu, add-to-call, new group,
   * remove group, remove contact and wipe entries) is its own instance with identical content, so
   * editing one leaves the others unchanged.
   */
  internal val cancelMessageMenuLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val blockedTitle: @Composable () -> Unit = {
    Text("🚫 Blocked")
  }

  internal val unblockLabel: @Composable RowScope.() -> Unit = {
    Text("Unblock", color = SUCHI_TEAL)
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val deleteForEveryoneLabel: @Composable RowScope.() -> Unit = {
    Text("🚫 Delete for everyone", color = Color(0xFFFF5252), style = MaterialTheme.typography.titleMedium)
  }

  internal val deleteForMeLabel: @Composable RowScope.() -> Unit = {
    Text("🗑 Delete for me", style = MaterialTheme.typography.titleMedium)
  }

  internal val deleteAllBothPhonesLabel: @Composable RowScope.() -> Unit = {
    Text("🧹 Delete ALL — BOTH phones", color = Color(0xFFFFB74D), style = MaterialTheme.typography.titleMedium)
  }

  internal val cancelDeleteMenuLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val closePhotoIcon: @Composable () -> Unit = {
    Text("✕", color = Color.White, fontSize = 30.sp)
  }

  internal val minimizeCallIcon: @Composable () -> Unit = {
    Text("⌄", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * hangUpIcon, leaveGroupCallIcon and closePhotoIcon draw the same white glyph at different
   * sizes: 36, 34 and 30 sp.
   */
  internal val hangUpIcon: @Composable () -> Unit = {
    Text("✕", color = Color.White, fontSize = 36.sp)
  }

  internal val addToCallIcon: @Composable () -> Unit = {
    Text("➕", fontSize = 24.sp)
  }

  internal val flipCameraIcon: @Composable () -> Unit = {
    Text("🔄", fontSize = 24.sp)
  }

  internal val leaveGroupCallIcon: @Composable () -> Unit = {
    Text("✕", color = Color.White, fontSize = 34.sp)
  }

  internal val addToCallTitle: @Composable () -> Unit = {
    Text("👥 Add to call")
  }

  internal val cancelAddToCallLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val newGroupLabel: @Composable () -> Unit = {
    Text("👨\u200D👩\u200D👧 New group")
  }

  internal val groupNameLabel: @Composable () -> Unit = {
    Text("Group name")
  }

  internal val createGroupLabel: @Composable RowScope.() -> Unit = {
    Text("Create")
  }

  internal val cancelNewGroupLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val removeGroupText: @Composable () -> Unit = {
    Text("The group leaves your List. Its messages on this phone stay until they expire.")
  }

  internal val cancelRemoveGroupLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Both Remove confirmations take their color from colorScheme.error, so they follow the theme.
   * The delete labels above use fixed literal colors instead.
   */
  internal val removeGroupConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Remove", color = MaterialTheme.colorScheme.error)
  }

  internal val removeContactConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Remove", color = MaterialTheme.colorScheme.error)
  }

  internal val cancelRemoveContactLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * No maxLines is set, so this long explanation wraps over as many lines as its slot allows.
   */
  internal val removeContactText: @Composable () -> Unit = {
    Text("They disappear from your List. If you re-add them later, their pinned security key is still remembered — so a key change would still trigger a warning.")
  }

  internal val numbersMatchLabel: @Composable RowScope.() -> Unit = {
    Text("✅ Numbers match")
  }

  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val doesNotMatchLabel: @Composable RowScope.() -> Unit = {
    Text("Doesn't match")
  }

  internal val wipeText: @Composable () -> Unit = {
    Text("PIN, keys, ID, contacts, chat history, and the vault key destroyed permanently.")
  }

  /**
   * The error color is read from the theme at composition time, in the same way as the Remove
   * labels.
   */
  internal val destroyLabel: @Composable RowScope.() -> Unit = {
    Text("Destroy", color = MaterialTheme.colorScheme.error)
  }

  internal val cancelWipeLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val wipeTitle: @Composable () -> Unit = {
    Text("Wipe everything?")
  }
}
