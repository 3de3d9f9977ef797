/*
 * Turns a press and hold into one voice recording. Each press calls startRecording, suspends until
 * the finger lifts or the gesture is cancelled, and then calls stopRecording. The handler keeps no
 * state of its own. It passes the shared Compose states, the Handler and the preferences on to
 * those two functions, so the order start, wait, stop holds for every press.
 */
package com.example.suchi

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaRecorder
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File

// The custom recorder: hold the mic to record, release to stop.
class PressToRecordHandler(private val context: Context, private val micPermission: ManagedActivityResultLauncher<String, Boolean>, private val recording: MutableState<Boolean>, private val pendingMic: MutableState<() -> Unit>, private val voiceFile: MutableState<File?>, private val recorder: MutableState<MediaRecorder?>, private val statusHint: MutableState<String>, private val myServerName: String, private val partnerId: MutableState<String?>, private val messages: MutableState<List<ChatMsg>>, private val timerSecs: MutableState<Int>, private val online: MutableState<Boolean>, private val serverIp: MutableState<String?>, private val groups: MutableState<List<SuchiGroup>>, private val handler: Handler, private val device: MutableState<SuchiDevice?>, private val prefs: SharedPreferences) : PointerInputEventHandler {
    /**
     * Runs for as long as the pointer input block is active and handles one press after another.
     */
    override suspend fun PointerInputScope.invoke() {
        // The Boolean from tryAwaitRelease is not checked, so stopRecording runs both after a
        // normal release and after a cancelled press.
        detectTapGestures(onPress = {
            startRecording(context, micPermission, recording, pendingMic, voiceFile, recorder, statusHint)
            tryAwaitRelease()
            stopRecording(recording, recorder, statusHint, voiceFile, myServerName, partnerId, messages, timerSecs, online, serverIp, groups, handler, device, prefs)
        })
    }
}
