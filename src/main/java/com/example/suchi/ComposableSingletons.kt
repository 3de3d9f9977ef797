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
   * The padding insets the text inside whatever badge hosts it. Changing it changes the badge
   * size, because the badge has no size of its own here.
   */
  internal val lambda1181893314: @Composable () -> Unit = {
    Text(
      text = "BEST VALUE",
      modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
      color = Color(0xFF0D0D0F),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Button content slots take a RowScope receiver, so labels meant for buttons are typed this way.
   * Assigning one to a plain () -> Unit slot will not compile.
   */
  internal val lambda1708133809: @Composable RowScope.() -> Unit = {
    Text("Subscribe Yearly 🔐")
  }

  internal val lambda185009192: @Composable RowScope.() -> Unit = {
    Text("Subscribe Monthly")
  }

  /**
   * SUCHI_TEAL is read at composition time. Changing that constant recolours every label here that
   * uses it.
   */
  internal val lambda_780670051: @Composable RowScope.() -> Unit = {
    Text("Restore purchase", color = SUCHI_TEAL)
  }

  internal val lambda_146032684: @Composable RowScope.() -> Unit = {
    Text("🔒 Back to calculator", color = Color(0xFF9E9E9E))
  }

  /**
   * This text is the label for a field. It is passed as a slot rather than a string so that the
   * field controls its styling.
   */
  internal val lambda_1652804135: @Composable () -> Unit = {
    Text("My name")
  }

  internal val lambda1930291887: @Composable RowScope.() -> Unit = {
    Text("Start Chat 🔐")
  }

  internal val lambda1020804445: @Composable () -> Unit = {
    VideoCamIcon(Color.White, 22.dp)
  }

  internal val lambda_1891582188: @Composable () -> Unit = {
    PhoneIcon(Color.White, 20.dp)
  }

  internal val lambda_1014792758: @Composable () -> Unit = {
    Text("🔒", fontSize = 20.sp)
  }

  /**
   * softWrap = false together with maxLines = 1 keeps the label on one line in a narrow slot.
   * Overflow is cut off instead of wrapping to a second line.
   */
  internal val lambda1742470055: @Composable () -> Unit = {
    Text("Add ID", softWrap = false, maxLines = 1)
  }

  internal val lambda_1859994553: @Composable () -> Unit = {
    Text("➕", color = SUCHI_TEAL, fontSize = 20.sp)
  }

  /**
   * This is the same content as lambda1384303666 but a distinct instance. The two can diverge
   * without affecting each other.
   */
  internal val lambda490629692: @Composable RowScope.() -> Unit = {
    Text("🗑", color = Color(0xFFFF8A65))
  }

  internal val lambda1518007729: @Composable RowScope.() -> Unit = {
    Text("🖼", color = SUCHI_TEAL)
  }

  internal val lambda1384303666: @Composable RowScope.() -> Unit = {
    Text("🗑", color = Color(0xFFFF8A65))
  }

  internal val lambda_1737593747: @Composable RowScope.() -> Unit = {
    Text("▶️ Resume", color = SUCHI_TEAL)
  }

  internal val lambda_1699742023: @Composable RowScope.() -> Unit = {
    Text("➕ Add", color = SUCHI_TEAL)
  }

  internal val lambda1694302690: @Composable RowScope.() -> Unit = {
    Text("💬 Reply", color = SUCHI_TEAL)
  }

  internal val lambda_1366600319: @Composable RowScope.() -> Unit = {
    Text("🗑 Delete", color = Color(0xFFFF5252))
  }

  internal val lambda_132536032: @Composable RowScope.() -> Unit = {
    Text("🚫 Block", color = Color(0xFFBDBDBD))
  }

  internal val lambda1101528255: @Composable RowScope.() -> Unit = {
    Text("🚩 Report", color = Color(0xFFFFB74D))
  }

  /**
   * The typography is read when the slot is composed, not when this object is created. So it
   * follows whatever MaterialTheme wraps the caller, even though a single lambda instance is
   * shared.
   */
  internal val lambda_2093913886: @Composable RowScope.() -> Unit = {
    Text("⋯ options", color = Color(0xFF9E9E9E), style = MaterialTheme.typography.labelSmall)
  }

  internal val lambda2058763485: @Composable () -> Unit = {
    Text("Message…")
  }

  internal val lambda_187118200: @Composable () -> Unit = {
    Text("📎", fontSize = 24.sp)
  }

  internal val lambda969128895: @Composable () -> Unit = {
    Text("📸  Camera — never touches the gallery")
  }

  internal val lambda_826904664: @Composable () -> Unit = {
    Text("🖼  Photo or video")
  }

  /**
   * This is a fixed 42 dp teal circle with the arrow centred in it. The whole circle is the slot
   * content, so the caller's button adds no background of its own here.
   */
  internal val lambda1325170726: @Composable () -> Unit = {
    Box(
      modifier = Modifier
          .size(42.dp)
          .background(SUCHI_TEAL, CircleShape),
      contentAlignment = Alignment.Center
    ) {
      Text("➤", color = Color(0xFF0B0B0F), fontSize = 20.sp)
    }
  }

  internal val lambda1591072429: @Composable () -> Unit = {
    Text("▼", modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = SUCHI_TEAL, fontSize = 16.sp)
  }

  internal val lambda55681417: @Composable RowScope.() -> Unit = {
    Text("👁 View bigger", style = MaterialTheme.typography.titleMedium)
  }

  internal val lambda776358592: @Composable RowScope.() -> Unit = {
    Text("🗑 Delete photo", color = Color(0xFFFF5252), style = MaterialTheme.typography.titleMedium)
  }

  internal val lambda_1772088731: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val lambda2035459776: @Composable () -> Unit = {
    Text("🚫 Blocked")
  }

  internal val lambda1254121814: @Composable RowScope.() -> Unit = {
    Text("Unblock", color = SUCHI_TEAL)
  }

  internal val lambda_69373273: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val lambda2028993270: @Composable RowScope.() -> Unit = {
    Text("🚫 Delete for everyone", color = Color(0xFFFF5252), style = MaterialTheme.typography.titleMedium)
  }

  internal val lambda336537585: @Composable RowScope.() -> Unit = {
    Text("🗑 Delete for me", style = MaterialTheme.typography.titleMedium)
  }

  internal val lambda_1771074406: @Composable RowScope.() -> Unit = {
    Text("🧹 Delete ALL — BOTH phones", color = Color(0xFFFFB74D), style = MaterialTheme.typography.titleMedium)
  }

  /**
   * Identical labels such as "Cancel" and "Remove" are separate vals, one per call site. Editing
   * one leaves the others unchanged, so all of them must be changed to keep wording consistent.
   */
  internal val lambda_1520973127: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val lambda148236688: @Composable () -> Unit = {
    Text("✕", color = Color.White, fontSize = 30.sp)
  }

  internal val lambda_1368812226: @Composable () -> Unit = {
    Text("⌄", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
  }

  internal val lambda1268289377: @Composable () -> Unit = {
    Text("✕", color = Color.White, fontSize = 36.sp)
  }

  internal val lambda68889075: @Composable () -> Unit = {
    Text("➕", fontSize = 24.sp)
  }

  internal val lambda152963790: @Composable () -> Unit = {
    Text("🔄", fontSize = 24.sp)
  }

  internal val lambda_1433678577: @Composable () -> Unit = {
    Text("✕", color = Color.White, fontSize = 34.sp)
  }

  internal val lambda_449902984: @Composable () -> Unit = {
    Text("👥 Add to call")
  }

  internal val lambda_264866657: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val lambda_835269767: @Composable () -> Unit = {
    Text("👨\u200D👩\u200D👧 New group")
  }

  internal val lambda_1176869496: @Composable () -> Unit = {
    Text("Group name")
  }

  internal val lambda_650233440: @Composable RowScope.() -> Unit = {
    Text("Create")
  }

  internal val lambda1802258142: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val lambda999916869: @Composable () -> Unit = {
    Text("The group leaves your List. Its messages on this phone stay until they expire.")
  }

  internal val lambda_473054273: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * The error colour comes from the active colour scheme, so it follows the scheme of whatever
   * theme wraps the call site.
   */
  internal val lambda1450196157: @Composable RowScope.() -> Unit = {
    Text("Remove", color = MaterialTheme.colorScheme.error)
  }

  internal val lambda_1269064398: @Composable RowScope.() -> Unit = {
    Text("Remove", color = MaterialTheme.colorScheme.error)
  }

  internal val lambda134804788: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val lambda_1605473862: @Composable () -> Unit = {
    Text("They disappear from your List. If you re-add them later, their pinned security key is still remembered — so a key change would still trigger a warning.")
  }

  internal val lambda361156006: @Composable RowScope.() -> Unit = {
    Text("✅ Numbers match")
  }

  internal val lambda1753542781: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val lambda_1481319708: @Composable RowScope.() -> Unit = {
    Text("Doesn't match")
  }

  internal val lambda_379757542: @Composable () -> Unit = {
    Text("PIN, keys, ID, contacts, chat history, and the vault key destroyed permanently.")
  }

  internal val lambda_1420967006: @Composable RowScope.() -> Unit = {
    Text("Destroy", color = MaterialTheme.colorScheme.error)
  }

  internal val lambda1031524576: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val lambda_1606003333: @Composable () -> Unit = {
    Text("Wipe everything?")
  }
}
