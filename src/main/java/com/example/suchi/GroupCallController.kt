/*
 * Runs a group call as a mesh of WebRTC peer connections, one per member, all fed by a single
 * local mic track and an optional camera track. join builds the factory once on a worker thread
 * and opens the local tracks. The caller then drives signaling: makeOfferTo for members this side
 * calls, and onOffer, onAnswer and onIce for incoming messages. Every local offer, answer and
 * candidate leaves through onSignal as JSON tagged "suchi_call" with an "ev" of goffer, ganswer or
 * gice. Remote tracks are stored per member and drawn into renderers keyed by member or "me".
 * leaveAll releases everything and resets the per-call flags for a later join.
 */
package com.example.suchi

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** Group calling over a full mesh of WebRTC P2P connections — one direct
 *  peer connection per member — with a small camera tile per participant
 *  in video mode. */
class GroupCallController(context: Context) {

    private val appCtx = context.applicationContext
    /**
     * Main-thread handler. Observer callbacks hop onto it before touching the member maps or
     * invoking UI callbacks. join's camera retries are posted with this controller as the token,
     * which is what lets leaveAll remove them.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set once by ensureFactory and reused by every later join; leaveAll leaves it in place, so a
     * second call skips initialization.
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * Created lazily by eglCtx and shared by the codec factories, the capture helper and every
     * renderer.
     */
    private var eglBase: EglBase? = null
    /**
     * Assigned only inside join, so before the first join, begin, setOutput and hasBluetooth do
     * nothing or return false.
     */
    private var audioMan: AudioManager? = null

    // One local audio + one local video camera (if in a video call), shared
    // across every peer connection — one capture feeding N senders.
    private var localAudio: AudioTrack? = null
    private var localVideo: VideoTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var captureHelper: SurfaceTextureHelper? = null
    private var audioSource: AudioSource? = null
    /**
     * Reset only in leaveAll, so the cap of 8 counts attempts across every join of one call, not
     * per join.
     */
    private var videoRetry = 0                     // camera start attempts in join

    /**
     * Insertion order makes connectedMembers list members in the order their connection was
     * created.
     */
    private val peers = LinkedHashMap<String, PeerConnection>()           // member -> pc
    /**
     * Candidates that arrive before the member's connection exists or has a remote description;
     * flushIce drains them.
     */
    private val pendingIce = LinkedHashMap<String, MutableList<IceCandidate>>()
    private val remoteAudios = LinkedHashMap<String, AudioTrack>()        // member -> their mic
    private val remoteVideos = LinkedHashMap<String, VideoTrack>()        // member -> their camera
    /**
     * Keyed by member, or by "me" for the self-view; rebind and detachRenderer use the same keys
     * to pick the matching track.
     */
    private val renderers = LinkedHashMap<String, SurfaceViewRenderer>() // id -> renderer ("me" or a member)

    /** We announce OUR offer/answer/ICE to a peer. (target member, json). */
    var onSignal: ((String, JSONObject) -> Unit)? = null

    /** Live member set changed (someone joined/left/connected). UI tile refresh. */
    var onChanged: (() -> Unit)? = null

    /**
     * Fires once per call, on the first peer to reach CONNECTED or COMPLETED; everConnected guards
     * it.
     */
    var onFirstConnected: (() -> Unit)? = null

    /**
     * Receives a user-facing message, either from factory initialization failing or from a peer
     * whose ICE state becomes FAILED.
     */
    var onFailed: ((String) -> Unit)? = null

    private var everConnected = false

    /**
     * Lists every member with a peer connection, including ones still negotiating or failed.
     */
    fun connectedMembers(): List<String> = peers.keys.toList()

    fun hasRemoteVideo(member: String): Boolean = remoteVideos.containsKey(member)

    /**
     * Can first run on ensureFactory's worker thread, since both codec factories need the EGL
     * context.
     */
    private fun eglCtx(): EglBase.Context {
        eglBase?.let { return it.eglBaseContext }
        val b = EglBase.create(); eglBase = b; return b.eglBaseContext
    }

    /**
     * When the factory already exists, onReady is still posted rather than run inline, so join's
     * body always runs later on the main thread.
     */
    private fun ensureFactory(onReady: () -> Unit) {
        if (factory != null) { main.post(onReady); return }
        Thread {
            try {
                // If any step throws, factory stays null and onFailed is posted, so the next join
                // tries initialization again.
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appCtx)
                        .setEnableInternalTracer(false).createInitializationOptions()
                )
                factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglCtx(), true, true))
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglCtx()))
                    .createPeerConnectionFactory()
                // Posted only after factory is assigned, so onReady can rely on it.
                main.post(onReady)
            } catch (e: Exception) {
                main.post { onFailed?.invoke("call init failed — try again") }
            }
        }.start()
    }

    /** Open the local mic + (if [withVideo]) the camera ONCE.
     *  If it was a video call and the camera couldn't open (e.g. the Allow tap
     *  didn't reach the capturer), retry after a beat instead of giving up. */
    fun join(withVideo: Boolean, onReady: () -> Unit) {
        ensureFactory {
            val f = factory ?: return@ensureFactory
            // Only the first pass creates the mic; camera retries re-enter join and reuse this
            // track and its source.
            if (localAudio == null)
                localAudio = f.createAudioTrack("suchi_audio", f.createAudioSource(MediaConstraints()).also { audioSource = it })
            // Stored for the routing and Bluetooth helpers, which return false while it is null.
            audioMan = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Retries every 700 ms, up to 8 times, while startCamera returns false; then the call
            // goes on audio-only. The mic track is kept between attempts.
            if (withVideo && localVideo == null && !startCamera(f) && videoRetry < 8) {
                // Camera wasn't ready yet (first-grant race) — retry; leaveAll cancels it by token.
                videoRetry++
                main.postAtTime({ join(withVideo, onReady) }, this, SystemClock.uptimeMillis() + 700)
                // Skips onReady for now; the retry posted above calls it once the camera opens or
                // the retries run out.
                return@ensureFactory
            }
            // Reached when no camera was asked for, when one is already open or just opened, or
            // once videoRetry hits 8. If the camera fails every time, that is about 8 × 700 = 5600
            // ms after the first attempt, and the call is audio-only.
            onReady()
        }
    }

    /**
     * Returns true only when capture has started and a new local video track exists and is bound
     * to the "me" renderer; any exception gives false.
     */
    private fun startCamera(f: PeerConnectionFactory): Boolean {
        // Tear down any capturer left in a dead state first.
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        videoCapturer = null
        try { videoSource?.dispose() } catch (_: Exception) {}
        // The previous track reference is dropped here without being disposed.
        videoSource = null; localVideo = null
        try { captureHelper?.dispose() } catch (_: Exception) {}
        captureHelper = null
        return try {
            val enumerator = Camera2Enumerator(appCtx)
            // Prefers a front-facing camera and otherwise takes the first listed one; if the
            // device lists no cameras, it returns false.
            val dev = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull() ?: return false
            val cap = enumerator.createCapturer(dev, null) ?: return false
            val helper = SurfaceTextureHelper.create("SuchiGroupCapture", eglCtx())
            val src = f.createVideoSource(false)
            // Kept before they can fail, so the next teardown releases them either way.
            videoCapturer = cap; videoSource = src; captureHelper = helper
            // The capturer delivers frames through the helper's texture into the source's
            // observer, which feeds the track created below.
            cap.initialize(helper, appCtx, src.capturerObserver)
            // Requests 1280×720 at 24 fps.
            cap.startCapture(1280, 720, 24)
            localVideo = f.createVideoTrack("suchi_video", src)
            // Lets a self-view that was attached before the camera opened start showing frames.
            rebind("me")
            true
        } catch (_: Exception) { false }
    }

    // ── Peer connections ────────────────────────────────────────────────────

    private fun ensurePc(member: String): PeerConnection? {
        // Reuses an existing connection, so repeated offers or candidates for a member never
        // create a second one.
        peers[member]?.let { return it }
        val f = factory ?: return null
        // One STUN entry, plus one TURN entry listing UDP and TCP transports with fixed
        // credentials.
        val servers = listOf(
            PeerConnection.IceServer.builder("stun:203.0.113.10:3478").createIceServer(),
            PeerConnection.IceServer.builder(listOf(
                "turn:203.0.113.10:3478?transport=udp", "turn:203.0.113.10:3478?transport=tcp"))
                .setUsername("suchicall").setPassword("TURN_PASSWORD").createIceServer()
        )
        val rtc = PeerConnection.RTCConfiguration(servers).apply {
            // Unified Plan gives each added track its own transceiver; remote tracks are reported
            // through onTrack.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Candidates are gathered once and not re-gathered when the network changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        val pc = f.createPeerConnection(rtc, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate?) {
                // A null candidate is ignored; a null sdp or mid is sent as an empty string.
                c ?: return
                main.post {
                    onSignal?.invoke(member, JSONObject().put("suchi_call", 1).put("ev", "gice")
                        .put("sdp", c.sdp ?: "").put("mid", c.sdpMid ?: "").put("idx", c.sdpMLineIndex))
                }
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                main.post {
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> {
                            // Only the first connected peer of the call triggers onFirstConnected;
                            // every later connection just refreshes the tiles.
                            if (!everConnected) { everConnected = true; onFirstConnected?.invoke() }
                            onChanged?.invoke()
                        }
                        // Failure is only reported; the connection stays in peers until
                        // removeMember or leaveAll.
                        PeerConnection.IceConnectionState.FAILED ->
                            onFailed?.invoke("$member couldn't connect — try Wi-Fi")
                        else -> {}
                    }
                }
            }
            override fun onTrack(transceiver: RtpTransceiver?) {
                // Both this and onAddTrack may report the same track. gotRemoteTrack stores it by
                // member, so a second report replaces the map entry.
                gotRemoteTrack(member, transceiver?.receiver?.track())
            }
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {
                gotRemoteTrack(member, r?.track())
            }
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
            override fun onAddStream(s: MediaStream?) {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onDataChannel(d: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        }) ?: return null
        // Local tracks are added only here, when the connection is created. A connection created
        // before the camera opens carries audio only.
        localAudio?.let { pc.addTrack(it, listOf("suchi_stream")) }
        localVideo?.let { pc.addTrack(it, listOf("suchi_stream")) }
        peers[member] = pc
        return pc
    }

    /**
     * Posted to the main thread. A remote mic that arrives during hold starts disabled, matching
     * setHold.
     */
    private fun gotRemoteTrack(member: String, t: MediaStreamTrack?) {
        main.post {
            when (t) {
                is AudioTrack -> { remoteAudios[member] = t; if (held) t.setEnabled(false) }
                is VideoTrack -> { remoteVideos[member] = t; rebind(member) }
                else -> {}
            }
            // Runs even for track kinds other than audio and video, so the UI refreshes on every
            // reported track.
            onChanged?.invoke()
        }
    }

    /**
     * Creates the connection if needed, creates an offer, sets it as local, and only then sends it
     * as goffer.
     */
    fun makeOfferTo(member: String) {
        val pc = ensurePc(member) ?: return
        pc.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp ?: return
                pc.setLocalDescription(object : SdpAdapter() {
                    override fun onSetSuccess() {
                        main.post {
                            onSignal?.invoke(member, JSONObject().put("suchi_call", 1).put("ev", "goffer")
                                .put("sdp", sdp.description))
                        }
                    }
                }, sdp)
            }
        }, MediaConstraints())
    }

    /**
     * The answering side creates the connection here if the offer is the first it hears of this
     * member.
     */
    fun onOffer(member: String, sdpStr: String) {
        val pc = ensurePc(member) ?: return
        pc.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                // Queued candidates are applied once the offer is set, on the main thread where
                // onIce queues them.
                main.post { flushIce(member) }
                // The answer is built only after the remote offer is set, because the answer is
                // derived from it.
                pc.createAnswer(object : SdpAdapter() {
                    override fun onCreateSuccess(sdp: SessionDescription?) {
                        sdp ?: return
                        pc.setLocalDescription(object : SdpAdapter() {
                            override fun onSetSuccess() {
                                main.post {
                                    onSignal?.invoke(member, JSONObject().put("suchi_call", 1).put("ev", "ganswer")
                                        .put("sdp", sdp.description))
                                }
                            }
                        }, sdp)
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdpStr))
    }

    /**
     * An answer from a member with no connection is dropped; onAnswer never creates one.
     */
    fun onAnswer(member: String, sdpStr: String) {
        val pc = peers[member] ?: return
        pc.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() { main.post { flushIce(member) } }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdpStr))
    }

    /**
     * For example, a gice that arrives before the member's goffer finds no connection. It is
     * queued here and applied by onOffer once the offer is set.
     */
    fun onIce(member: String, sdp: String, mid: String, idx: Int) {
        val cand = IceCandidate(mid, idx, sdp)
        val pc = peers[member]
        if (pc == null || pc.remoteDescription == null)
            pendingIce.getOrPut(member) { mutableListOf() }.add(cand)
        else pc.addIceCandidate(cand)
    }

    private fun flushIce(member: String) {
        // With no remote description yet, the queue is left intact for a later flush.
        val pc = peers[member]; if (pc == null || pc.remoteDescription == null) return
        pendingIce.remove(member)?.forEach { pc.addIceCandidate(it) }
    }

    fun removeMember(member: String) {
        // Closed here; exceptions from close are ignored.
        peers.remove(member)?.let { try { it.close() } catch (_: Exception) {} }
        pendingIce.remove(member)
        remoteAudios.remove(member)
        val v = remoteVideos.remove(member)
        // Runs after the video track has left remoteVideos, so detachRenderer finds no track and
        // only releases the renderer.
        detachRenderer(member)
        try { v?.dispose() } catch (_: Exception) {}
        // Posted, so onChanged runs on the main thread even when removeMember is called from
        // elsewhere.
        main.post { onChanged?.invoke() }
    }

    // ── Video rendering ──────────────────────────────────────────────────────

    /** [key] is "me" for the local self-view, otherwise the member. */
    fun attachRenderer(key: String, v: SurfaceViewRenderer) {
        // Init errors are ignored and the renderer is registered anyway.
        try { v.init(eglCtx(), null) } catch (_: Exception) {}
        renderers[key] = v
        // Shows a track that already exists; tracks that arrive later are bound by gotRemoteTrack
        // or startCamera calling rebind.
        rebind(key)
    }

    fun rebind(key: String) {
        val r = renderers[key] ?: return
        // "me" maps to the local camera; any other key maps to that member's remote video, if it
        // has arrived.
        val track = if (key == "me") localVideo else remoteVideos[key]
        // Only the self-view is mirrored. The mirror flag is set even when no track is available
        // yet.
        try { r.setMirror(key == "me") } catch (_: Exception) {}
        track?.let { try { it.addSink(r) } catch (_: Exception) {} }
    }

    fun detachRenderer(key: String) {
        val r = renderers.remove(key) ?: return
        // The sink is removed from the track before the renderer is released.
        try { (if (key == "me") localVideo else remoteVideos[key])?.removeSink(r) } catch (_: Exception) {}
        try { r.release() } catch (_: Exception) {}
    }

    /**
     * Works on a copy of the keys because detachRenderer removes entries from the map.
     */
    fun detachAllRenderers() { renderers.keys.toList().forEach { detachRenderer(it) } }

    /**
     * Does nothing without an open capturer; errors are ignored.
     */
    fun flipCamera() { try { videoCapturer?.switchCamera(null) } catch (_: Exception) {} }

    // ── Controls ─────────────────────────────────────────────────────────────

    private var micMuted = false
    /**
     * micMuted is remembered so that leaving hold does not turn a muted mic back on.
     */
    fun setMicMute(muted: Boolean) { micMuted = muted; try { localAudio?.setEnabled(!muted) } catch (_: Exception) {} }

    /**
     * Also read by gotRemoteTrack, so members who join during hold arrive silenced.
     */
    private var held = false
    fun setHold(hold: Boolean) {
        held = hold
        // Leaving hold leaves a muted mic off.
        try { localAudio?.setEnabled(!hold && !micMuted) } catch (_: Exception) {}
        // Hold also silences every remote member's audio on this side.
        remoteAudios.values.forEach { try { it.setEnabled(!hold) } catch (_: Exception) {} }
    }

    /** Earpiece is the default call route; [speakerOn] opts into the louder
     *  built-in speaker. Sets IN_COMMUNICATION so routing actually takes. */
    fun begin(speakerOn: Boolean) {
        // Communication mode is set before routing, so the route below applies to call audio.
        try { audioMan?.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) {}
        setOutput(if (speakerOn) "speaker" else "earpiece")
    }

    /** Route call audio to "earpiece" | "speaker" | "bluetooth". Returns whether
     *  the route was actually accepted by the OS (false e.g. if no headset),
     *  so the UI can fall back instead of showing a route that isn't live. */
    fun setOutput(which: String): Boolean {
        // Any exception, or a missing AudioManager, gives false.
        return try {
            audioMan?.let { am ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On S and later, the chosen device must appear among the available
                    // communication devices. Its setCommunicationDevice result is returned; if it
                    // is missing, the result is false. Any other value, including "earpiece",
                    // clears the override and returns true.
                    val devs = am.availableCommunicationDevices
                    when (which) {
                        "speaker" -> devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                            ?.let { am.setCommunicationDevice(it) } ?: false
                        "bluetooth" -> devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                            ?.let { am.setCommunicationDevice(it) } ?: false
                        else -> { am.clearCommunicationDevice(); true }
                    }
                } else {
                    // Before S, the flags are set directly and every branch returns true, whether
                    // or not a headset is connected.
                    when (which) {
                        "speaker" -> {
                            am.stopBluetoothSco(); am.isBluetoothScoOn = false; am.isSpeakerphoneOn = true; true
                        }
                        "bluetooth" -> {
                            am.isSpeakerphoneOn = false; am.startBluetoothSco(); am.isBluetoothScoOn = true; true
                        }
                        else -> {
                            am.stopBluetoothSco(); am.isBluetoothScoOn = false; am.isSpeakerphoneOn = false; true
                        }
                    }
                }
            } ?: false
        } catch (_: Exception) { false }
    }

    /** Is a Bluetooth headset available for call audio? First checks the OS's
     *  connected communication devices (needs no permission). If none is listed,
     *  falls back to a paired audio/video device while the adapter is on; reading
     *  a bonded device's class needs BLUETOOTH_CONNECT, and when that read is
     *  refused a headset is assumed to be there. */
    fun hasBluetooth(): Boolean {
        return try {
            // False until join has fetched the AudioManager.
            val am = audioMan ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.availableCommunicationDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) return true
                @Suppress("DEPRECATION")
                val adapter = BluetoothAdapter.getDefaultAdapter()
                // The paired-device fallback needs the adapter present and switched on.
                if (adapter == null || !adapter.isEnabled) return false
                try {
                    // True if any bonded device reports the audio/video major class; a null bond
                    // set counts as false.
                    adapter.bondedDevices?.any {
                        it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
                    } ?: false
                } catch (_: SecurityException) { true }
            } else
                @Suppress("DEPRECATION") am.isBluetoothScoAvailableOffCall
        } catch (_: Exception) { false }
    }

    fun leaveAll() {
        // A camera retry still pending would join again after the call ended.
        main.removeCallbacksAndMessages(this)
        // Renderers go first, while the tracks still exist, so each sink is removed from a live
        // track.
        detachAllRenderers()
        // Each connection is closed and then disposed; errors in one do not stop the rest.
        peers.values.forEach { try { it.close() } catch (_: Exception) {}; try { it.dispose() } catch (_: Exception) {} }
        peers.clear(); pendingIce.clear(); remoteAudios.clear(); remoteVideos.clear()
        // Camera teardown mirrors startCamera's teardown, followed by the local tracks and the mic
        // source.
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        videoCapturer = null
        try { videoSource?.dispose() } catch (_: Exception) {}
        videoSource = null
        try { captureHelper?.dispose() } catch (_: Exception) {}
        captureHelper = null
        try { localVideo?.dispose() } catch (_: Exception) {}
        localVideo = null
        try { localAudio?.dispose() } catch (_: Exception) {}
        try { audioSource?.dispose() } catch (_: Exception) {}
        localAudio = null; audioSource = null
        // With everConnected false, onFirstConnected fires again in the next call. With videoRetry
        // at 0, that call gets a full 8 camera retries.
        held = false; everConnected = false; micMuted = false; videoRetry = 0
        // Audio routing and mode go back to normal. The factory and EGL context are kept for
        // reuse.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioMan?.clearCommunicationDevice()
            audioMan?.stopBluetoothSco()
            audioMan?.isSpeakerphoneOn = false
            audioMan?.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
    }
}
