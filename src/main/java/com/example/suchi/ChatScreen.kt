/*
 * Shows one conversation, identified by peer, which is either a contact ID or a group UUID, and
 * turns user actions into ChatHub calls. Messages come from ChatHub's shared list filtered by
 * peer. Typed text and photos go out through sendMessage. The delete menu edits the local list
 * with setMessages and sends "unsend" or "clear" payloads through deliver, so the other phones
 * apply the same change. Each dialog is driven by a remembered state holder and closes when that
 * holder is reset. Taking a photo sets a cam_busy_until mark in the preferences, which the camera
 * result or the next resume clears.
 */
package com.example.suchi

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

// One chat (a contact or a group): the message list, the bar and the menus of its messages.
@Composable
fun ChatScreen(prefs: SharedPreferences, peer: String) {
    val context = LocalContext.current
    val group = ChatHub.groups.value.firstOrNull { it.id == peer }
    // For a group, both sent and received messages carry the group ID as peer, so this one filter
    // covers contacts and groups alike.
    val items = ChatHub.messages.value.filter { it.peer == peer }
    val msgMenu = remember { mutableStateOf<ChatMsg?>(null) }
    val deleteMenu = remember { mutableStateOf<ChatMsg?>(null) }
    val menuHint = remember { mutableStateOf("") }
    val replyTo = remember { mutableStateOf<ChatMsg?>(null) }
    val input = remember { mutableStateOf("") }
    val options = remember { mutableStateOf(false) }
    val safety = remember { mutableStateOf(false) }
    val attach = remember { mutableStateOf(false) }
    // Keyed on peer, so switching chats reads that chat's stored timer; 0 means messages never
    // expire.
    val timerSecs = remember(peer) { mutableStateOf(ChatHub.timerOf(peer)) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val voicePlaying = remember { mutableStateOf<String?>(null) }
    val voicePaused = remember { mutableStateOf(false) }
    val viewPhoto = remember { mutableStateOf<String?>(null) }
    val recording = remember { mutableStateOf(false) }
    // Holds the action to run once the microphone permission is granted; the launcher below calls
    // it.
    val pendingMic = remember { mutableStateOf({}) }
    val voiceFile = remember { mutableStateOf<File?>(null) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val cameraFile = remember { mutableStateOf<File?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Restarted each time the hint text changes.
    LaunchedEffect(menuHint.value, ClearMenuHintLater(menuHint))
    // Opening a chat refreshes the contact's bundle, which checks its pinned identity key.
    LaunchedEffect(peer) { if (group == null) ChatHub.relay({ ip -> ChatHub.fetchBundle(ip, peer) }) }
    // Also runs when the chat first appears, jumping to the newest message. An empty chat is
    // skipped because index -1 is not a valid item.
    LaunchedEffect(items.size) { if (items.isNotEmpty()) listState.scrollToItem(items.size - 1) }

    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingMic.value() else ChatHub.statusHint.value = "Microphone permission refused"
    }
    // The mark is cleared whatever the outcome. Only a successful capture with a non-empty file is
    // sent. sendMessage stores its own copy under the message ID, so the temporary file is deleted
    // in every case.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        prefs.edit().putLong("cam_busy_until", 0L).apply()
        val f = cameraFile.value
        if (ok && f != null && f.length() > 0) ChatHub.sendMessage(peer, "image", "📷 Photo", f.readBytes(), timerSecs.value)
        f?.delete()
    }
    // Creates an empty target file in the media folder and sets the busy mark ten minutes ahead
    // (10 * 60000 = 600000 ms). It then hands the camera a content URI for that file.
    val takePhoto = {
        val f = File(ChatHub.mediaDir(), "cam_${System.currentTimeMillis()}.jpg").apply { createNewFile() }
        cameraFile.value = f
        prefs.edit().putLong("cam_busy_until", System.currentTimeMillis() + 10 * 60_000L).apply()
        camera.launch(FileProvider.getUriForFile(context, "com.example.suchi.files", f))
    }
    // Permission is asked for only when missing; a grant goes straight on to takePhoto.
    val camPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto() else ChatHub.statusHint.value = "Camera permission refused"
    }
    // A cancelled pick gives a null URI, and nothing is sent. Otherwise the whole image is read
    // into memory and sent with the chat's current timer.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
        if (bytes != null && bytes.isNotEmpty()) ChatHub.sendMessage(peer, "image", "📷 Photo", bytes, timerSecs.value)
    }
    // The camera app in front must not lock the chat; coming back clears the mark.
    val camLifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(camLifecycleOwner) {
        // Any resume of this screen clears the mark, which also covers a camera app that was left
        // without returning a result.
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) prefs.edit().putLong("cam_busy_until", 0L).apply() }
        camLifecycleOwner.lifecycle.addObserver(obs)
        ObserverRemovalOnDispose(camLifecycleOwner, obs)
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clearing partnerId returns ChatApp to the contact list.
            TextButton(onClick = { ChatHub.partnerId.value = null }) { Text("←", color = SUCHI_TEAL) }
            Text(group?.let { "👥 ${it.name}" } ?: peer, Modifier.weight(1f), color = Color.White)
            // The two call buttons differ only in the boolean: false here, true for the video
            // icon.
            IconButton(onClick = { Calls.startCall(peer, false) }, content = ComposableSingletons.voiceCallIcon)
            IconButton(onClick = { Calls.startCall(peer, true) }, content = ComposableSingletons.videoCallIcon)
            TextButton(onClick = { options.value = true }, content = ComposableSingletons.optionsLabel)
        }
        // Set by fetchBundle when a fetched identity key differs from the pinned one, and by the
        // "does not match" answer. Only the "numbers match" answer removes it.
        if (ChatHub.keyWarnings[peer] == true)
            Text("⚠ $peer's security key changed — compare safety numbers", Modifier.padding(8.dp), color = Color(0xFFFFB74D))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val content = ChatItemContent(items, ChatHub.tick, msgMenu, player, voicePlaying, voicePaused, ChatHub.statusHint, viewPhoto)
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp), state = listState) {
                items(items.size, key = ItemKeyFunction({ (it as ChatMsg).id }, items),
                    contentType = ItemContentTypeFunction(NullKeyFunction, items)) { i -> content(this, i) }
            }
            // The jump button shows only while newer items lie below the visible ones, and it
            // scrolls to the last index.
            if (listState.canScrollForward)
                Surface(Modifier.align(Alignment.BottomCenter).clickable { scope.launch { listState.animateScrollToItem(items.size - 1) } },
                    shape = CircleShape, content = ComposableSingletons.scrollDownIcon)
        }
        // A hint from a menu action takes precedence over ChatHub's status hint.
        val hint = menuHint.value.ifEmpty { ChatHub.statusHint.value }
        if (hint.isNotEmpty()) Text(hint, Modifier.padding(horizontal = 12.dp), color = Color(0xFF9E9E9E))
        // Tapping the reply strip cancels the reply.
        replyTo.value?.let { r ->
            Text("↪ ${r.text}  ✕", Modifier.fillMaxWidth().clickable { replyTo.value = null }.padding(8.dp), color = SUCHI_BLUE, maxLines = 1)
        }
        Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton(onClick = { attach.value = true }, content = ComposableSingletons.attachIcon)
                DropdownMenu(attach.value, { attach.value = false }) {
                    DropdownMenuItem(text = ComposableSingletons.cameraItemText, onClick = {
                        attach.value = false
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takePhoto()
                        else camPermission.launch(Manifest.permission.CAMERA)
                    })
                    DropdownMenuItem(text = ComposableSingletons.photoOrVideoItemText, onClick = { attach.value = false; gallery.launch("image/*") })
                }
            }
            TextButton(onClick = { gallery.launch("image/*") }, content = ComposableSingletons.galleryIcon)
            // With Unit as the pointerInput key, the gesture block is not restarted on
            // recomposition. The box turns red while recording is true.
            Box(Modifier.padding(4.dp).background(if (recording.value) Color(0xFFFF5252) else Color(0xFF2A2A2E), CircleShape)
                .pointerInput(Unit, PressToRecordHandler(context, micPermission, recording, pendingMic, voiceFile, recorder, ChatHub.statusHint,
                    ChatHub.myId(), ChatHub.partnerId, ChatHub.messages, timerSecs, ChatHub.online, ChatHub.serverIp, ChatHub.groups,
                    ChatHub.handler, ChatHub.device, prefs)).padding(10.dp)) { Text("🎤") }
            TextField(input.value, { input.value = it }, Modifier.weight(1f), placeholder = ComposableSingletons.messagePlaceholder)
            IconButton(onClick = {
                val text = input.value.trim()
                if (text.isNotEmpty()) {
                    // A reply is sent as plain text with the quoted line first: replying "yes" to
                    // "hi" sends "↪ hi", a line break, then "yes".
                    ChatHub.sendMessage(peer, "text", replyTo.value?.let { "↪ ${it.text}\n$text" } ?: text, null, timerSecs.value)
                    input.value = ""; replyTo.value = null
                }
            }, content = ComposableSingletons.sendIcon)
        }
    }

    msgMenu.value?.let { m ->
        val close = { msgMenu.value = null }
        AlertDialog(onDismissRequest = close, text = {
            Column {
                // Photo options appear only for image messages that still have a stored file.
                // Deleting removes the file and the message on this phone only.
                if (m.kind == "image" && m.mediaPath.isNotEmpty()) {
                    TextButton(onClick = { close(); viewPhoto.value = m.mediaPath }, content = ComposableSingletons.viewBiggerLabel)
                    TextButton(onClick = {
                        close(); File(m.mediaPath).delete()
                        ChatHub.setMessages(ChatHub.messages.value.filter { it.id != m.id }); menuHint.value = "Photo deleted"
                    }, content = ComposableSingletons.deletePhotoLabel)
                }
                TextButton(onClick = { close(); replyTo.value = m }, content = ComposableSingletons.replyLabel)
                TextButton(onClick = { close(); deleteMenu.value = m }, content = ComposableSingletons.deleteLabel)
                // For an own message the chat's peer is blocked, otherwise the message's sender.
                // ChatHub.receive then drops anything from that ID.
                TextButton(onClick = {
                    close()
                    val who = if (m.mine) peer else m.from
                    ChatHub.blocked.value = ChatHub.blocked.value + who; ChatHub.saveLists(); menuHint.value = "Blocked $who"
                }, content = ComposableSingletons.blockLabel)
                // The report carries this message's sender and text; the hint reflects whether the
                // relay call succeeded.
                TextButton(onClick = {
                    close()
                    ChatHub.relay({ ip -> Net.report(ip, ChatHub.myId(), m.from, m.text) }) { ok ->
                        menuHint.value = if (ok == true) "Reported" else "Report not sent — relay offline"
                    }
                }, content = ComposableSingletons.reportLabel)
            }
        }, confirmButton = {}, dismissButton = { TextButton(onClick = close, content = ComposableSingletons.cancelMessageMenuLabel) })
    }
    deleteMenu.value?.let { m ->
        val close = { deleteMenu.value = null }
        AlertDialog(onDismissRequest = close, text = {
            Column {
                // Marks the message unsent here and sends an "unsend" payload with its ID.
                // ChatHub.receive on the other phones marks the same ID unsent.
                TextButton(onClick = {
                    close()
                    ChatHub.setMessages(ChatHub.messages.value.map { if (it.id == m.id) it.copy(unsent = true) else it })
                    ChatHub.deliver(peer, JSONObject().put("kind", "unsend").put("id", m.id)); menuHint.value = "Deleted for everyone"
                }, content = ComposableSingletons.deleteForEveryoneLabel)
                // Removes the message from this phone only; nothing is sent.
                TextButton(onClick = {
                    close(); ChatHub.setMessages(ChatHub.messages.value.filter { it.id != m.id }); menuHint.value = "Deleted"
                }, content = ComposableSingletons.deleteForMeLabel)
                // Drops every message of this chat here and sends "clear". The receiver clears its
                // chat keyed by the group ID, or, for a contact, by the sender's ID, which is this
                // phone.
                TextButton(onClick = {
                    close()
                    ChatHub.setMessages(ChatHub.messages.value.filter { it.peer != peer })
                    ChatHub.deliver(peer, JSONObject().put("kind", "clear").put("id", m.id)); menuHint.value = "Chat deleted on both phones"
                }, content = ComposableSingletons.deleteAllBothPhonesLabel)
            }
        }, confirmButton = {}, dismissButton = { TextButton(onClick = close, content = ComposableSingletons.cancelDeleteMenuLabel) })
    }
    if (options.value) {
        AlertDialog(onDismissRequest = { options.value = false }, title = { Text("Disappearing messages") }, text = {
            Column {
                // The chosen timer is stored as timer_<peer> and applies only to messages sent
                // afterwards, because the expiry is fixed at send time. For example, 3600 gives
                // expiresAt = now + 3600000 ms.
                listOf(0 to "Off", 10 to "10 s", 60 to "1 min", 3600 to "1 h", 86400 to "1 day").forEach { (secs, label) ->
                    TextButton(onClick = {
                        timerSecs.value = secs; prefs.edit().putInt("timer_$peer", secs).apply(); options.value = false
                    }) { Text((if (timerSecs.value == secs) "● " else "○ ") + label) }
                }
                // Safety numbers are offered only for contacts, since a group has no single
                // identity key to compare.
                if (group == null) TextButton(onClick = { options.value = false; safety.value = true }) { Text("🔑 Safety number") }
            }
        }, confirmButton = {})
    }
    if (safety.value) {
        val close = { safety.value = false }
        // safetyNumber returns an empty string when this phone has no device or no key is pinned
        // for the peer, and the text then stays blank. Otherwise the digits show in groups of
        // five.
        AlertDialog(onDismissRequest = close, title = { Text("Safety number") },
            text = { Text(ChatHub.safetyNumber(peer).chunked(5).joinToString(" "), fontFamily = FontFamily.Monospace) },
            confirmButton = {
                TextButton(onClick = {
                    close(); prefs.edit().putBoolean("verified_$peer", true).apply(); ChatHub.keyWarnings.remove(peer); menuHint.value = "Verified"
                }, content = ComposableSingletons.numbersMatchLabel)
                TextButton(onClick = { close(); ChatHub.keyWarnings[peer] = true }, content = ComposableSingletons.doesNotMatchLabel)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletons.okLabel) })
    }
    // Shown while the peer is blocked and not dismissed by tapping outside; the user must unblock
    // or leave the chat.
    if (peer in ChatHub.blocked.value) {
        AlertDialog(onDismissRequest = {}, title = ComposableSingletons.blockedTitle,
            confirmButton = { TextButton(onClick = { ChatHub.blocked.value = ChatHub.blocked.value - peer; ChatHub.saveLists() }, content = ComposableSingletons.unblockLabel) },
            dismissButton = { TextButton(onClick = { ChatHub.partnerId.value = null }, content = ComposableSingletons.doneLabel) })
    }
    // Drawn last, so the viewer covers the whole chat until it is closed.
    viewPhoto.value?.let { path -> PhotoViewer(path) { viewPhoto.value = null } }
}

/** Full-screen photo: pinch to zoom and pan, double tap resets. */
@Composable
private fun PhotoViewer(path: String, close: () -> Unit) {
    // Decoded once per path. An unreadable file gives null, and then only the close button is
    // shown.
    val bmp = remember(path) { BitmapFactory.decodeFile(path)?.asImageBitmap() }
    val zoomScale = remember { mutableStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (bmp != null)
            // Each pinch multiplies the zoom, which is kept between 1 and 8, so pinching out by 2
            // at 6x stops at 8x. Pan offsets add up without being scaled.
            Image(bmp, "photo", Modifier.fillMaxSize()
                .pointerInput(Unit) { detectTransformGestures { _, p, z, _ -> zoomScale.value = (zoomScale.value * z).coerceIn(1f, 8f); pan.value += p } }
                .pointerInput(Unit, ZoomTapHandler(zoomScale, pan))
                .graphicsLayer(scaleX = zoomScale.value, scaleY = zoomScale.value, translationX = pan.value.x, translationY = pan.value.y))
        // Placed after the image, so it stays on top and tappable at any zoom.
        IconButton(onClick = close, modifier = Modifier.align(Alignment.TopEnd), content = ComposableSingletons.closePhotoIcon)
    }
}
