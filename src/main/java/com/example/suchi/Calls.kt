package com.example.suchi

import android.app.NotificationManager
import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

/** The peer a call's signals go to, with its prekey bundle. */
data class CallSignalBundle(val peer: String, val bundle: String)

// Call state for the whole process, shared by the call screen and the receive loop.
object Calls {
    val ringtoneRef = AtomicReference<Ringtone?>(null)

    fun onSignal(from: String, p: JSONObject) {}

    /** The chat header's call buttons: [peer] is a contact, or a group's id for a group call. */
    fun startCall(peer: String, video: Boolean) {}

    /** After unlock: answers or declines the ringing call as a launch intent asked. */
    fun handleLaunchIntents() {}
}

/** Drawn by ChatApp over its screens: the call screen, or the bar that resumes a minimized call. */
@androidx.compose.runtime.Composable
fun CallOverlay() {}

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
fun endCall(prefs: android.content.SharedPreferences, ringTimeoutRef: AtomicReference<Runnable?>, pendingOfferRef: AtomicReference<Pair<String, String>?>, myServerName: String, groupCtl: GroupCallController, groupBundleCache: MutableMap<String, Pair<String, String>>, callCtl: CallController, callBundleRef: AtomicReference<CallSignalBundle?>, ringtoneRef: AtomicReference<Ringtone?>, context: Context, callState: androidx.compose.runtime.MutableState<String>, handler: android.os.Handler, callGroupId: androidx.compose.runtime.MutableState<String?>, groupCallMembers: androidx.compose.runtime.MutableState<List<String>>, online: androidx.compose.runtime.MutableState<Boolean>, serverIp: androidx.compose.runtime.MutableState<String?>, device: androidx.compose.runtime.MutableState<SuchiDevice?>, callStartMs: androidx.compose.runtime.MutableLongState, messages: androidx.compose.runtime.MutableState<List<ChatMsg>>, callVideo: androidx.compose.runtime.MutableState<Boolean>, timerSecs: androidx.compose.runtime.MutableState<Int>, callPeer: androidx.compose.runtime.MutableState<String>, callMuted: androidx.compose.runtime.MutableState<Boolean>, callHold: androidx.compose.runtime.MutableState<Boolean>, callOutput: androidx.compose.runtime.MutableState<String>, statusHint: androidx.compose.runtime.MutableState<String>, sendEnd: Boolean, reason: String) {
    stopRingtone(ringtoneRef, context)
    callState.value = "idle"
    callCtl.hangup()
    groupCtl.leaveAll()
}
