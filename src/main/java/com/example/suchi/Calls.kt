package com.example.suchi

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Handler
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.Camera2Enumerator
import org.webrtc.SurfaceViewRenderer
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

/** The peer a call's signals go to, with its prekey bundle. */
data class CallSignalBundle(val peer: String, val bundle: String)

/**
 * Call state for the whole process, shared by the call screen and the receive loop (main thread).
 * Signals are encrypted payloads {"suchi_call":1,"ev":...} sent through ChatHub like messages:
 * 1:1 "offer" (sdp, video), "answer" (sdp), "ice" (sdp, mid, idx), "end", "decline"; group
 * "goffer", "ganswer", "gice" from GroupCallController and "gleave", each with "groupId".
 */
object Calls {
    val ringtoneRef = AtomicReference<Ringtone?>(null)
    val callState = mutableStateOf("idle")          // idle, ringing, calling, connected
    val callPeer = mutableStateOf("")               // a contact, or the group's id
    val callVideo = mutableStateOf(false)
    val callMuted = mutableStateOf(false)
    val callHold = mutableStateOf(false)
    val callOutput = mutableStateOf("earpiece")
    val callStartMs = mutableLongStateOf(0L)
    val callGroupId = mutableStateOf<String?>(null)
    val groupCallMembers = mutableStateOf<List<String>>(emptyList())
    val minimized = mutableStateOf(false)
    val timerSecs = mutableStateOf(0)               // the chat's timer, for the call entry
    var caller = ""                                 // who called us; empty for our own calls
    // The offer a ringing call answers: (who sent it, its SDP).
    val pendingOfferRef = AtomicReference<Pair<String, String>?>(null)
    val ringTimeoutRef = AtomicReference<Runnable?>(null)
    // Bundles fetched when a call starts, so a changed identity key warns before talking.
    val callBundleRef = AtomicReference<CallSignalBundle?>(null)
    val groupBundleCache = HashMap<String, Pair<String, String>>()   // member -> (group, bundle)
    // More group offers that came while ringing, and members whose answer to our offer is due.
    internal val groupOffers = LinkedHashMap<String, String>()
    internal val awaitingAnswer = HashSet<String>()

    private var ctx: Context? = null
    private var cc: CallController? = null
    private var gc: GroupCallController? = null
    val callCtl: CallController get() { controllers(); return cc!! }
    val groupCtl: GroupCallController get() { controllers(); return gc!! }

    // Made with the app's context, and again if that changes (a new Application under tests).
    private fun controllers() {
        if (cc != null && ctx === ChatHub.appCtx) return
        ctx = ChatHub.appCtx
        cc = CallController(ChatHub.appCtx).apply {
            onIce = { sdp, mid, idx ->
                if (callGroupId.value == null && callState.value != "idle")
                    signal(callPeer.value, ev("ice").put("sdp", sdp).put("mid", mid).put("idx", idx))
            }
            onRenegotiate = { sdp -> signal(callPeer.value, ev("offer").put("sdp", sdp).put("video", callVideo.value)) }
            onConnected = { connected() }
            onFailed = { msg -> ChatHub.statusHint.value = msg; if (callGroupId.value == null) end(true, "") }
            onLocalVideoFailed = { callVideo.value = false }
        }
        gc = GroupCallController(ChatHub.appCtx).apply {
            onSignal = { member, p ->
                callGroupId.value?.let { gid ->
                    p.put("groupId", gid).put("video", callVideo.value)
                    ChatHub.groups.value.firstOrNull { it.id == gid }?.let { g ->
                        if (p.optString("ev") == "goffer") p.put("groupName", g.name).put("members", JSONArray(g.members))
                    }
                    signal(member, p)
                }
            }
            onFirstConnected = { connected() }
            onChanged = { groupCallMembers.value = connectedMembers() }
            onFailed = { ChatHub.statusHint.value = it }
        }
    }

    internal fun ev(name: String) = JSONObject().put("suchi_call", 1).put("ev", name)

    /** Encrypts a signal for one ID and sends it through the relay. */
    fun signal(to: String, p: JSONObject) {
        if (to.isEmpty()) return
        ChatHub.relay({ ip -> ChatHub.sendTo(ip, to, p) }) { ok ->
            if (ok != true) ChatHub.statusHint.value = "Call not reaching $to — relay offline"
        }
    }

    internal fun members(gid: String) =
        ChatHub.groups.value.firstOrNull { it.id == gid }?.members.orEmpty().filter { it != ChatHub.myId() }

    fun title() = ChatHub.groups.value.firstOrNull { it.id == callPeer.value }?.name ?: callPeer.value

    private fun inGroup() = callGroupId.value != null

    private fun hasCamera() = try { Camera2Enumerator(ChatHub.appCtx).deviceNames.isNotEmpty() } catch (_: Exception) { false }

    private fun setup(peer: String, video: Boolean, gid: String?, state: String) {
        callPeer.value = peer; callVideo.value = video; callGroupId.value = gid
        callMuted.value = false; callHold.value = false; callOutput.value = "earpiece"
        callStartMs.longValue = 0L; groupCallMembers.value = emptyList(); minimized.value = false
        timerSecs.value = ChatHub.timerOf(peer)
        callState.value = state
        // Fresh bundles for the call (ChatHub's cache is refreshed too); pinned keys are checked.
        val ids = if (gid != null) members(gid) else listOf(peer)
        ChatHub.relay({ ip -> ids.associateWith { ChatHub.fetchBundle(ip, it)?.toString() ?: "" } }) { got ->
            got?.forEach { (id, b) -> if (gid != null) groupBundleCache[id] = gid to b else callBundleRef.set(CallSignalBundle(id, b)) }
        }
    }

    // A ring nobody answers, or a call that never connects, ends after 30 s.
    private fun timeout(state: String, reason: String) {
        val r = Runnable { if (callState.value == state) end(true, reason) }
        ringTimeoutRef.getAndSet(r)?.let { ChatHub.handler.removeCallbacks(it) }
        ChatHub.handler.postDelayed(r, 30_000)
    }

    /** The chat header's call buttons: [peer] is a contact, or a group's id for a group call. */
    fun startCall(peer: String, video: Boolean) {
        if (callState.value != "idle" || peer.isEmpty()) return
        val g = ChatHub.groups.value.firstOrNull { it.id == peer }
        caller = ""
        setup(peer, video, g?.id, "calling")
        SuchiService.setCallActive(true)
        timeout("calling", "")
        if (g != null) joinGroup(g.id, emptyMap())
        else callCtl.startOutgoing(video) { sdp ->
            if (callPeer.value == peer && callState.value == "calling")
                signal(peer, ev("offer").put("sdp", sdp).put("video", callVideo.value))
        }
    }

    // Joins the group's call: answers the offers we have and offers to every other member.
    private fun joinGroup(gid: String, offers: Map<String, String>) {
        // A phone without a camera joins by voice rather than waiting out the camera retries.
        callVideo.value = callVideo.value && hasCamera()
        groupCtl.join(callVideo.value) {
            if (callGroupId.value != gid) return@join
            // A 1:1 call turned group call is already on: its audio mode is set again here.
            if (callState.value == "connected") groupCtl.begin(callOutput.value == "speaker")
            offers.forEach { (m, sdp) -> groupCtl.onOffer(m, sdp) }
            members(gid).filter { it !in offers }.forEach { awaitingAnswer += it; groupCtl.makeOfferTo(it) }
        }
    }

    private fun ring(peer: String, from: String, sdp: String, video: Boolean, gid: String?) {
        pendingOfferRef.set(from to sdp)
        caller = from
        setup(peer, video, gid, "ringing")
        SuchiService.instance?.ring(peer) ?: startRingtone(ringtoneRef, ChatHub.appCtx)
        timeout("ringing", "missed")
    }

    private fun connected() {
        if (callState.value != "calling") return
        ringTimeoutRef.getAndSet(null)?.let { ChatHub.handler.removeCallbacks(it) }
        callState.value = "connected"
        callStartMs.longValue = System.currentTimeMillis()
        if (inGroup()) groupCtl.begin(false) else callCtl.begin(false)
        if (callVideo.value && setOutput("speaker")) callOutput.value = "speaker"
    }

    fun onSignal(from: String, p: JSONObject) {
        val sdp = p.optString("sdp")
        val gid = p.optString("groupId")
        val state = callState.value
        val oneToOne = from == callPeer.value && callGroupId.value == null && state != "idle"
        val ours = gid.isNotEmpty() && gid == callGroupId.value && state != "idle"
        when (p.optString("ev")) {
            "offer" -> when {
                state == "idle" -> ring(from, from, sdp, p.optBoolean("video"), null)
                // A new offer mid-call: the peer's tracks changed, so answer it again.
                oneToOne -> if (state != "ringing") callCtl.acceptOffer(sdp, false) { signal(from, ev("answer").put("sdp", it)) }
                else -> signal(from, ev("decline"))   // busy
            }
            "answer" -> if (oneToOne) callCtl.onAnswerReceived(sdp)
            // Held by CallController until the remote description is set.
            "ice" -> if (oneToOne) callCtl.addIce(sdp, p.optString("mid"), p.optInt("idx"))
            "end", "decline" -> if (oneToOne) end(false, p.optString("ev"))
            "goffer" -> {
                // A group call for a group this phone has not heard of yet adds it, as a group message does.
                ChatHub.knowGroup(p)
                when {
                    ours && state == "ringing" -> groupOffers[from] = sdp
                    ours -> answerGroupOffer(from, sdp)
                    state == "idle" -> ring(gid, from, sdp, p.optBoolean("video"), gid)
                    // Our 1:1 peer added someone: the call goes on as that group's call.
                    oneToOne && state != "ringing" -> {
                        callCtl.hangup()
                        callGroupId.value = gid; callPeer.value = gid
                        joinGroup(gid, mapOf(from to sdp))
                    }
                    else -> signal(from, ev("gleave").put("groupId", gid))   // busy
                }
            }
            "ganswer" -> if (ours) { awaitingAnswer -= from; groupCtl.onAnswer(from, sdp) }
            "gice" -> if (ours) groupCtl.onIce(from, sdp, p.optString("mid"), p.optInt("idx"))
            "gleave" -> if (ours) leftGroup(from)
        }
    }

    private fun answerGroupOffer(from: String, sdp: String) {
        if (from in awaitingAnswer) {
            // Both offered at once: the larger ID drops its own offer and answers.
            if (ChatHub.myId() < from) return
            awaitingAnswer -= from
            groupCtl.removeMember(from)
        }
        groupCtl.onOffer(from, sdp)
    }

    private fun leftGroup(from: String) {
        if (callState.value == "ringing") {
            groupOffers.remove(from)
            if (pendingOfferRef.get()?.first == from) {
                val next = groupOffers.keys.firstOrNull()
                pendingOfferRef.set(next?.let { it to groupOffers.remove(it)!! })
            }
            if (pendingOfferRef.get() == null) end(false, "missed")
        } else {
            awaitingAnswer -= from
            groupCtl.removeMember(from)
            if (groupCtl.connectedMembers().isEmpty()) end(false, "")
        }
    }

    /** Answers the ringing call. */
    fun accept() {
        val (from, sdp) = pendingOfferRef.getAndSet(null) ?: return
        stopRingtone(ringtoneRef, ChatHub.appCtx)
        callState.value = "calling"
        SuchiService.setCallActive(true)
        timeout("calling", "")
        val gid = callGroupId.value
        if (gid != null) {
            val offers = linkedMapOf(from to sdp).apply { putAll(groupOffers) }
            groupOffers.clear()
            joinGroup(gid, offers)
        } else callCtl.acceptOffer(sdp, callVideo.value) { signal(from, ev("answer").put("sdp", it)) }
    }

    fun decline() { if (callState.value == "ringing") end(true, "declined") }

    fun hangUp() { if (callState.value != "idle") end(true, "") }

    fun end(sendEnd: Boolean, reason: String) = endCall(
        ChatHub.prefs, ringTimeoutRef, pendingOfferRef, ChatHub.myId(), groupCtl, groupBundleCache, callCtl,
        callBundleRef, ringtoneRef, ChatHub.appCtx, callState, ChatHub.handler, callGroupId, groupCallMembers,
        ChatHub.online, ChatHub.serverIp, ChatHub.device, callStartMs, ChatHub.messages, callVideo, timerSecs,
        callPeer, callMuted, callHold, callOutput, ChatHub.statusHint, sendEnd, reason,
    )

    fun toggleMute() {
        callMuted.value = !callMuted.value
        if (inGroup()) groupCtl.setMicMute(callMuted.value) else callCtl.setMicMute(callMuted.value)
    }

    fun toggleHold() {
        callHold.value = !callHold.value
        if (inGroup()) groupCtl.setHold(callHold.value) else callCtl.setHold(callHold.value)
    }

    fun setOutput(which: String) = if (inGroup()) groupCtl.setOutput(which) else callCtl.setOutput(which)

    fun hasBluetooth() = if (inGroup()) groupCtl.hasBluetooth() else callCtl.hasBluetooth()

    fun flipCamera() { if (inGroup()) groupCtl.flipCamera() else callCtl.flipCamera() }

    /** Contacts that can still be added to the call. */
    fun addable(): List<String> {
        val inCall = callGroupId.value?.let { members(it) + groupCallMembers.value } ?: listOf(callPeer.value)
        return ChatHub.contacts.value.filter { it !in inCall && it != ChatHub.myId() }
    }

    /** Adds a contact: a 1:1 call becomes a group call of the three through GroupCallController. */
    fun addToCall(member: String) {
        callGroupId.value?.let { awaitingAnswer += member; groupCtl.makeOfferTo(member); return }
        val peer = callPeer.value
        val g = SuchiGroup(UUID.randomUUID().toString(), "Call", listOf(ChatHub.myId(), peer, member))
        ChatHub.groups.value = ChatHub.groups.value + g
        ChatHub.saveLists()
        callCtl.hangup()
        callGroupId.value = g.id; callPeer.value = g.id
        joinGroup(g.id, emptyMap())
    }

    /** After unlock: answers or declines the ringing call as a launch intent asked. */
    fun handleLaunchIntents() {
        val fresh = System.currentTimeMillis() - MainActivity.autoTapAt in 0..60_000
        if (MainActivity.autoAnswerRequested.getAndSet(false) && fresh) accept()
        if (MainActivity.autoDeclineRequested.getAndSet(false) && fresh) decline()
    }
}

/** Drawn by ChatApp over its screens: the call screen, or the bar that resumes a minimized call. */
@Composable
fun CallOverlay() {
    val state = Calls.callState.value
    // A ringing call is not ended by leaving the screen: it rings on until answered or timed out.
    if (state == "ringing") CallScreen()
    else if (state != "idle") CallSession()
}

@Composable
private fun CallSession() {
    val c = Calls
    val context = LocalContext.current
    // The chat's recorder and player are out of reach here, so there is nothing of them to release.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    DisposableEffect(Unit) {
        EndCallOnDispose(
            c.callCtl, c.callState, ChatHub.prefs, c.ringTimeoutRef, c.pendingOfferRef, ChatHub.myId(), c.groupCtl,
            c.groupBundleCache, c.callBundleRef, c.ringtoneRef, context, ChatHub.handler, c.callGroupId,
            c.groupCallMembers, ChatHub.online, ChatHub.serverIp, ChatHub.device, c.callStartMs, ChatHub.messages,
            c.callVideo, c.timerSecs, c.callPeer, c.callMuted, c.callHold, c.callOutput, ChatHub.statusHint,
            recorder, player,
        )
    }
    if (c.minimized.value) ResumeBar() else CallScreen()
}

private fun duration(ms: Long): String { val s = ms / 1000; return "%d:%02d".format(s / 60, s % 60) }

@Composable
private fun statusText(): String {
    val c = Calls
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { now.longValue = System.currentTimeMillis(); delay(1000) } }
    return when (c.callState.value) {
        "ringing" -> if (c.callVideo.value) "📹 Incoming video call" else "📞 Incoming call"
        "calling" -> "Calling…"
        else -> duration(now.longValue - c.callStartMs.longValue) + if (c.callHold.value) " · on hold" else ""
    }
}

@Composable
private fun ResumeBar() {
    // A pill above the chat's input row, leaving the header and its buttons free.
    Box(Modifier.fillMaxSize()) {
        Row(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp)
                .background(Color(0xFF1B5E20), RoundedCornerShape(24.dp)).padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("📞 ${Calls.title()}  ${statusText()}", color = Color.White)
            TextButton(onClick = { Calls.minimized.value = false }, content = ComposableSingletons.resumeCallLabel)
        }
    }
}

@Composable
private fun CallScreen() {
    val c = Calls
    val window = (LocalContext.current as? Activity)?.window
    DisposableEffect(Unit) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearKeepScreenOnEffect(window)
    }
    val state = c.callState.value
    val group = c.callGroupId.value != null
    val adding = remember { mutableStateOf(false) }
    // The empty pointerInput keeps touches from reaching the chat underneath.
    Box(Modifier.fillMaxSize().background(Color(0xFF0D0D0F)).pointerInput(Unit) {}) {
        if (state != "ringing" && group) GroupTiles()
        else if (state != "ringing" && c.callVideo.value) VideoViews()
        Column(Modifier.align(Alignment.TopCenter).padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(c.title(), color = Color.White, fontSize = 24.sp)
            Text(statusText(), color = Color(0xFFBDBDBD))
        }
        Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (state == "ringing") Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                Button(onClick = { c.accept() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))) { Text("Accept") }
                Button(onClick = { c.decline() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828))) { Text("Decline") }
            } else {
                Row {
                    TextButton(onClick = { c.toggleMute() }) { Text(if (c.callMuted.value) "🔇 Muted" else "🎙 Mute", color = Color.White) }
                    TextButton(onClick = { c.toggleHold() }) { Text(if (c.callHold.value) "⏸ On hold" else "⏸ Hold", color = Color.White) }
                }
                Row {
                    val outputs = listOf("earpiece" to "🔈 Earpiece", "speaker" to "🔊 Speaker") +
                        if (c.hasBluetooth()) listOf("bluetooth" to "🎧 Bluetooth") else emptyList()
                    outputs.forEach { (which, label) ->
                        // A route the phone refuses (no such device) keeps the old one.
                        TextButton(onClick = { if (c.setOutput(which)) c.callOutput.value = which }) {
                            Text(label, color = if (c.callOutput.value == which) SUCHI_TEAL else Color(0xFF9E9E9E))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (c.callVideo.value) IconButton(onClick = { c.flipCamera() }, content = ComposableSingletons.flipCameraIcon)
                    IconButton(onClick = { adding.value = true }, content = ComposableSingletons.addToCallIcon)
                    IconButton(onClick = { c.minimized.value = true }, content = ComposableSingletons.minimizeCallIcon)
                    IconButton(
                        onClick = { c.hangUp() },
                        content = if (group) ComposableSingletons.leaveGroupCallIcon else ComposableSingletons.hangUpIcon,
                    )
                }
            }
        }
    }
    if (adding.value) AddToCallDialog(adding)
}

@Composable
private fun VideoViews() {
    val ctl = Calls.callCtl
    val corner = remember { mutableStateOf(Offset.Zero) }
    Box(Modifier.fillMaxSize()) {
        // Tap swaps the big and the corner view; the corner view is dragged around.
        AndroidView(
            factory = { SurfaceViewRenderer(it).also(ctl::attachRemote) },
            modifier = Modifier.fillMaxSize().testTag("remoteVideo").pointerInput(Unit, TapSwapHandler(ctl)),
            onRelease = { ctl.detachRenderers() },
        )
        AndroidView(
            factory = { SurfaceViewRenderer(it).also(ctl::attachLocal) },
            modifier = Modifier.align(Alignment.TopEnd)
                .offset { IntOffset(corner.value.x.roundToInt(), corner.value.y.roundToInt()) }
                .padding(16.dp).size(110.dp, 160.dp).testTag("localVideo")
                .pointerInput(Unit, CornerDragHandler(corner)),
        )
    }
}

@Composable
private fun GroupTiles() {
    val g = Calls.groupCtl
    // A tile per member of the call, "me" being the self view.
    Column(Modifier.fillMaxSize().padding(top = 120.dp, bottom = 220.dp)) {
        (listOf("me") + Calls.groupCallMembers.value).chunked(2).forEach { row ->
            Row(Modifier.weight(1f).fillMaxWidth()) {
                row.forEach { k ->
                    key(k) {
                        Box(Modifier.weight(1f).fillMaxHeight().padding(4.dp).background(Color(0xFF202024))) {
                            AndroidView(
                                factory = { SurfaceViewRenderer(it).also { v -> g.attachRenderer(k, v) } },
                                modifier = Modifier.fillMaxSize(),
                                onRelease = { g.detachRenderer(k) },
                            )
                            Text(if (k == "me") "Me" else k, color = Color.White, modifier = Modifier.align(Alignment.BottomStart).padding(6.dp))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AddToCallDialog(adding: MutableState<Boolean>) {
    AlertDialog(
        onDismissRequest = { adding.value = false },
        title = ComposableSingletons.addToCallTitle,
        text = {
            Column {
                val people = Calls.addable()
                if (people.isEmpty()) Text("No other contacts")
                people.forEach { id ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(id, Modifier.weight(1f))
                        TextButton(onClick = { adding.value = false; Calls.addToCall(id) }, content = ComposableSingletons.addMemberLabel)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { adding.value = false }, content = ComposableSingletons.cancelAddToCallLabel) },
    )
}

fun startRingtone(ringtoneRef: AtomicReference<Ringtone?>, context: Context) {
    val r = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)) ?: return
    ringtoneRef.getAndSet(r)?.stop()
    r.play()
}

fun stopRingtone(ringtoneRef: AtomicReference<Ringtone?>, context: Context) {
    ringtoneRef.getAndSet(null)?.stop()
    context.getSystemService(NotificationManager::class.java)?.cancel(SuchiService.RING_ID)
}

/**
 * Ends the call: sends the end signal when [sendEnd], stops ringing, resets the call states, logs
 * the call in the chat and hangs up both controllers.
 */
fun endCall(prefs: SharedPreferences, ringTimeoutRef: AtomicReference<Runnable?>, pendingOfferRef: AtomicReference<Pair<String, String>?>, myServerName: String, groupCtl: GroupCallController, groupBundleCache: MutableMap<String, Pair<String, String>>, callCtl: CallController, callBundleRef: AtomicReference<CallSignalBundle?>, ringtoneRef: AtomicReference<Ringtone?>, context: Context, callState: MutableState<String>, handler: Handler, callGroupId: MutableState<String?>, groupCallMembers: MutableState<List<String>>, online: MutableState<Boolean>, serverIp: MutableState<String?>, device: MutableState<SuchiDevice?>, callStartMs: MutableLongState, messages: MutableState<List<ChatMsg>>, callVideo: MutableState<Boolean>, timerSecs: MutableState<Int>, callPeer: MutableState<String>, callMuted: MutableState<Boolean>, callHold: MutableState<Boolean>, callOutput: MutableState<String>, statusHint: MutableState<String>, sendEnd: Boolean, reason: String) {
    val peer = callPeer.value
    val gid = callGroupId.value
    val ringing = callState.value == "ringing"
    if (sendEnd) {
        // Everyone of a group call hears we left (a ringing member stops ringing for us).
        if (gid != null) (Calls.members(gid) + groupCtl.connectedMembers()).distinct()
            .forEach { Calls.signal(it, Calls.ev("gleave").put("groupId", gid)) }
        else Calls.signal(peer, Calls.ev(if (reason == "declined") "decline" else "end"))
    }
    ringTimeoutRef.getAndSet(null)?.let { handler.removeCallbacks(it) }
    pendingOfferRef.set(null)
    stopRingtone(ringtoneRef, context)
    // The call entry, kept as long as the chat's other messages.
    if (peer.isNotEmpty()) {
        val start = callStartMs.longValue
        val incoming = Calls.caller.isNotEmpty()
        val text = when {
            start > 0 -> "📞 Call " + duration(System.currentTimeMillis() - start)
            incoming && reason == "declined" -> "📞 Declined call"
            incoming || ringing -> "📞 Missed call"
            reason == "decline" -> "📞 Call declined"
            else -> "📞 No answer"
        }
        ChatHub.setMessages(messages.value + ChatMsg(UUID.randomUUID().toString(), if (incoming) Calls.caller else myServerName,
            text, !incoming, false, ChatHub.expiry(timerSecs.value), "call", "", gid ?: "", peer))
    }
    callState.value = "idle"
    callPeer.value = ""; callVideo.value = false; callMuted.value = false; callHold.value = false
    callOutput.value = "earpiece"; callStartMs.longValue = 0L; callGroupId.value = null
    groupCallMembers.value = emptyList(); Calls.minimized.value = false; Calls.caller = ""
    callBundleRef.set(null); groupBundleCache.clear(); Calls.groupOffers.clear(); Calls.awaitingAnswer.clear()
    callCtl.hangup()
    groupCtl.leaveAll()
    SuchiService.setCallActive(false)
}
