/*
 * Records voice messages into m4a files under ChatHub's media directory and plays them back.
 * startRecording and stopRecording share the recording flag, the recorder and the file through the
 * MutableState holders they are both given. Start fills those holders and sets the flag. Stop
 * returns at once unless the flag is set; otherwise it releases the recorder, sends the file's
 * bytes through ChatHub.sendMessage and deletes the file. togglePlayVoice keeps at most one
 * MediaPlayer, keyed by the path it is playing.
 */
package com.example.suchi

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.io.File

// Voice messages: the recorder behind PressToRecordHandler and the player behind PlayOrViewMedia.

fun startRecording(context: Context, micPermission: ManagedActivityResultLauncher<String, Boolean>, recording: MutableState<Boolean>, pendingMic: MutableState<() -> Unit>, voiceFile: MutableState<File?>, recorder: MutableState<MediaRecorder?>, statusHint: MutableState<String>) {
    // A second press while recording returns here, so a second recorder never replaces the one
    // held in recorder.
    if (recording.value) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        // A grant goes on with the press that asked for it.
        pendingMic.value = { startRecording(context, micPermission, recording, pendingMic, voiceFile, recorder, statusHint) }
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // The name carries the current time in milliseconds, so each press gets its own file.
    val f = File(ChatHub.mediaDir(), "rec_${System.currentTimeMillis()}.m4a").apply { createNewFile() }
    try {
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder needs source, format, encoder and output set in this order before prepare
        // and start, or it throws IllegalStateException.
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setOutputFile(f.path)
        r.prepare()
        r.start()
        recorder.value = r
        voiceFile.value = f
        recording.value = true
        statusHint.value = "🎙 Recording… release to send"
    } catch (e: Exception) {
        statusHint.value = "Cannot record: ${e.message}"
    }
}

fun stopRecording(recording: MutableState<Boolean>, recorder: MutableState<MediaRecorder?>, statusHint: MutableState<String>, voiceFile: MutableState<File?>, myServerName: String, partnerId: MutableState<String?>, messages: MutableState<List<ChatMsg>>, timerSecs: MutableState<Int>, online: MutableState<Boolean>, serverIp: MutableState<String?>, groups: MutableState<List<SuchiGroup>>, handler: Handler, device: MutableState<SuchiDevice?>, prefs: SharedPreferences) {
    if (!recording.value) return
    recording.value = false
    // stop throws when too little was recorded; the recorder is still released and cleared.
    try { recorder.value?.stop() } catch (_: Exception) {}
    recorder.value?.release()
    recorder.value = null
    val f = voiceFile.value
    val peer = partnerId.value
    if (f == null || !f.exists() || f.length() == 0L || peer == null) { statusHint.value = "Nothing recorded"; return }
    // Sent to the partner, or to each member when the partner is a group.
    ChatHub.sendMessage(peer, "voice", "🎤 Voice", f.readBytes(), timerSecs.value)
    // sendMessage has already copied the bytes into a media file named by the message id, so this
    // rec_ file is no longer needed.
    f.delete()
    statusHint.value = ""
}

fun togglePlayVoice(player: MutableState<MediaPlayer?>, voicePlaying: MutableState<String?>, voicePaused: MutableState<Boolean>, statusHint: MutableState<String>, path: String) {
    val p = player.value
    // The same path with a live player means the tap is on the message already loaded.
    if (voicePlaying.value == path && p != null) {
        // toggle pause/resume of the voice message already loaded
        if (voicePaused.value) { p.start(); voicePaused.value = false }
        else { p.pause(); voicePaused.value = true }
    } else {
        // Releasing the old player first means only one message plays at a time.
        p?.release()
        try {
            val np = MediaPlayer().apply {
                setDataSource(path)
                prepare()
                // Clearing voicePlaying on completion makes the next tap on this path load a fresh
                // player.
                setOnCompletionListener { voicePlaying.value = ""; voicePaused.value = false }
                start()
            }
            player.value = np
            voicePlaying.value = path
            voicePaused.value = false
        } catch (e: Exception) {
            statusHint.value = "Cannot play voice message"
        }
    }
}
