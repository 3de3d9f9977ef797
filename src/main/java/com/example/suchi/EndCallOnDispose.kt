/*
 * Tears down call resources when the Compose effect that returned it leaves composition. The
 * constructor only stores references, and all work happens in dispose. If a call is still in
 * progress, dispose first runs the shared endCall routine with the call state it holds. It then
 * always runs a fixed cleanup: it clears the service's active-call flag, releases the recorder and
 * player, stops the ringtone and hangs up.
 */
package com.example.suchi

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.Ringtone
import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicReference

class EndCallOnDispose(
    private val callCtl: CallController,
    private val callState: MutableState<String>,
    private val prefs: SharedPreferences,
    private val ringTimeoutRef: AtomicReference<Runnable?>,
    private val pendingOfferRef: AtomicReference<Pair<String, String>?>,
    private val myServerName: String,
    private val groupCtl: GroupCallController,
    private val groupBundleCache: MutableMap<String, Pair<String, String>>,
    private val callBundleRef: AtomicReference<CallSignalBundle?>,
    private val ringtoneRef: AtomicReference<Ringtone?>,
    private val context: Context,
    private val handler: Handler,
    private val callGroupId: MutableState<String?>,
    private val groupCallMembers: MutableState<List<String>>,
    private val online: MutableState<Boolean>,
    private val serverIp: MutableState<String?>,
    private val device: MutableState<SuchiDevice?>,
    private val callStartMs: MutableLongState,
    private val messages: MutableState<List<ChatMsg>>,
    private val callVideo: MutableState<Boolean>,
    private val timerSecs: MutableState<Int>,
    private val callPeer: MutableState<String>,
    private val callMuted: MutableState<Boolean>,
    private val callHold: MutableState<Boolean>,
    private val callOutput: MutableState<String>,
    private val statusHint: MutableState<String>,
    private val recorderState: MutableState<MediaRecorder?>,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (callState.value != "idle") {
            // Arguments are positional and must follow endCall's parameter order, which differs
            // from this constructor's; for example, callCtl comes after groupBundleCache.
            endCall(
                prefs, ringTimeoutRef, pendingOfferRef,
                myServerName, groupCtl, groupBundleCache, callCtl,
                callBundleRef, ringtoneRef, context, callState,
                handler, callGroupId, groupCallMembers,
                online, serverIp, device,
                callStartMs, messages, callVideo,
                timerSecs, callPeer, callMuted,
                callHold, callOutput, statusHint, true, "",
            )
        }
        // These steps run even when the state was idle. Media, ringtone and controller are
        // therefore released whatever state disposal happens in, and ?. skips a null recorder or
        // player.
        SuchiService.setCallActive(false)
        recorderState.value?.release()
        playerState.value?.release()
        stopRingtone(ringtoneRef, context)
        callCtl.hangup()
    }
}
