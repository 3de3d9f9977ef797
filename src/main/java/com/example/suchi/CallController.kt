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

// Voice + video calls over WebRTC, using our own STUN/TURN server.
// Signaling (offer/answer/ICE) is handed to the caller through the callbacks below.
class CallController(context: Context) {
    private val appCtx = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    var onRemoteVideo: (() -> Unit)? = null   // a remote video track arrived
    var onRenegotiate: ((String) -> Unit)? = null // mid-call track changed - re-offer to peer
    var onIce: ((String, String, Int) -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    var onFailed: ((String) -> Unit)? = null     // friendly message
    var onLocalVideoFailed: (() -> Unit)? = null // camera grab failed -> UI falls back to audio

    private var factory: PeerConnectionFactory? = null
    internal var pc: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var remoteAudio: AudioTrack? = null
    private var audioMan: AudioManager? = null
    private val pendingIce = ArrayList<IceCandidate>()

    // Video track state + tiling.
    // "Full" = whoever fills the screen; "corner" = the floating PIP. Tap swaps them
    // by rebinding sinks/mirror - the renderers themselves stay put.
    private var eglBase: EglBase? = null
    private var localVideo: VideoTrack? = null
    private var remoteVideo: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var captureHelper: SurfaceTextureHelper? = null
    private var videoRetry = 0                     // camera start attempts in setupPeer
    private var fullShowing: VideoTrack? = null    // track bound to the big view (sink only)
    private var cornerShowing: VideoTrack? = null  // track bound to the PIP view
    private var swapped = false                    // false: big=remote, corner=local
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null

    private fun ensureFactory(onReady: () -> Unit) {
        // Even when the factory already exists, onReady is posted rather than called inline. That
        // way it always runs later, on the main thread.
        if (factory != null) { main.post { onReady() }; return }
        Thread {
            try {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appCtx)
                        .setEnableInternalTracer(false).createInitializationOptions()
                )
                // The first eglCtx() call creates the EglBase that the codecs, the capture helper
                // and the renderers all share.
                factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglCtx(), true, true))
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglCtx()))
                    .createPeerConnectionFactory()
                // onReady is posted only on success. On failure, onFailed fires and setupPeer's
                // continuation never runs.
                main.post { onReady() }
            } catch (e: Exception) {
                main.post { onFailed?.invoke("call init failed — try again") }
            }
        }.start()
    }

    private fun makePc(): PeerConnection? {
        val f = factory ?: return null
        val servers = listOf(
            PeerConnection.IceServer.builder("stun:203.0.113.10:3478").createIceServer(),
            PeerConnection.IceServer.builder(
                listOf(
                    "turn:203.0.113.10:3478?transport=udp",
                    "turn:203.0.113.10:3478?transport=tcp"
                )
            ).setUsername("TURN_USERNAME").setPassword("TURN_PASSWORD").createIceServer()
        )
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Candidates are gathered once and not re-gathered when the network changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        return f.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate?) {
                // A null sdp or sdpMid is passed on as an empty string, so the signaling layer
                // always gets non-null values.
                if (candidate != null) main.post { onIce?.invoke(candidate.sdp ?: "", candidate.sdpMid ?: "", candidate.sdpMLineIndex) }
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                // Observer callbacks are posted to the main looper, so every listener here runs on
                // the main thread.
                main.post {
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> onConnected?.invoke()
                        PeerConnection.IceConnectionState.FAILED -> onFailed?.invoke("call couldn't connect — both phones try Wi-Fi once")
                        else -> {}
                    }
                }
            }
            // mid-call track changes need a fresh offer to reach the peer;
            // only re-offer once a remote description exists and no negotiation is running
            override fun onRenegotiationNeeded() {
                // During the first offer/answer the remote description is still null. Adding the
                // audio and video tracks at setup therefore never sends an extra offer, and only
                // later track changes do.
                val peer = pc ?: return
                if (peer.remoteDescription == null) return
                if (peer.signalingState() != PeerConnection.SignalingState.STABLE) return
                peer.createOffer(object : SdpAdapter() {
                    override fun onCreateSuccess(sdp: SessionDescription?) {
                        if (sdp == null) return
                        peer.setLocalDescription(object : SdpAdapter() {
                            override fun onSetSuccess() { main.post { onRenegotiate?.invoke(sdp.description) } }
                        }, sdp)
                    }
                }, MediaConstraints())
            }
            // onTrack and onAddTrack both deliver remote tracks
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                gotRemoteTrack(receiver?.track())
            }
            override fun onTrack(transceiver: RtpTransceiver?) {
                gotRemoteTrack(transceiver?.receiver?.track())
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel?) {}
        })
    }

    private fun setupPeer(withVideo: Boolean, onReady: () -> Unit) {
        ensureFactory {
            // The peer and audio track are created once per call. Later retries of setupPeer skip
            // this block, so audio is never added twice.
            if (pc == null) {
                pc = makePc()
                factory?.let { f ->
                    if (pc != null) {
                        val src = f.createAudioSource(MediaConstraints())
                        audioSource = src
                        localAudio = f.createAudioTrack("suchi_audio", src)
                        pc!!.addTrack(localAudio!!, listOf("suchi_stream"))
                    }
                }
                audioMan = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            }
            // Audio is set up at this point. If the camera refuses, retry a few times,
            // then carry on audio-only (onReady) so the call never hangs on "connecting".
            val f = factory
            // The localVideo == null guard keeps a retry from adding a second video track once the
            // camera has started.
            if (withVideo && localVideo == null && f != null && pc != null) {
                addVideoTrack(f)
                // The camera gets up to 8 retries, 700 ms apart, so a stubborn camera delays ready
                // by about 8 × 700 ms = 5.6 s. After that the call goes on audio-only. The counter
                // is only reset in hangup.
                if (localVideo == null && videoRetry < 8) { // camera still refusing -> retry shortly...
                    videoRetry++
                    // Posted with this controller as token, so hangup can cancel it.
                    main.postAtTime({ setupPeer(withVideo, onReady) }, this, SystemClock.uptimeMillis() + 700)
                    return@ensureFactory // ...and do NOT report ready yet
                }
            }
            onReady()
        }
    }

    private fun gotRemoteTrack(t: MediaStreamTrack?) {
        when (t) {
            is AudioTrack -> remoteAudio = t
            is VideoTrack -> {
                main.post {
                    // The remote video track is stored and rebound on the main thread, the same
                    // thread that rebinds renderers.
                    remoteVideo = t
                    // onTrack and onAddTrack can both deliver the same track. On the second
                    // delivery fullShowing already equals the target, so only the mirror is reset.
                    remoteRenderer?.let { rebindRemote(it) }
                    localRenderer?.let { rebindLocal(it) }
                    onRemoteVideo?.invoke()
                }
            }
        }
    }

    // Big view: switches the sink, never creates or destroys a renderer
    fun rebindRemote(v: SurfaceViewRenderer) {
        remoteRenderer = v
        val target = if (swapped) localVideo else remoteVideo
        // If the view is already bound to this track, only the mirror is updated, so the same sink
        // is never added twice.
        if (fullShowing == target) {
            try { v.setMirror(swapped) } catch (_: Exception) {} // already wired, just flip
            return
        }
        try { fullShowing?.removeSink(v) } catch (_: Exception) {}
        fullShowing = null
        // fullShowing is set only after addSink succeeds. If it fails, the field stays null and
        // the next rebind tries again.
        target?.let { t -> try { t.addSink(v); fullShowing = t } catch (_: Exception) {} }
        // The local preview is mirrored and the remote video is not. When swapped, the big view
        // shows the local track and so is mirrored.
        try { v.setMirror(swapped) } catch (_: Exception) {}
    }

    // Corner view; also starts local video if it isn't running yet
    fun rebindLocal(v: SurfaceViewRenderer) {
        localRenderer = v
        // addVideoTrack calls rebindLocal itself once the track exists. When this outer call goes
        // on, cornerShowing already matches and only the mirror is set.
        if (localVideo == null) factory?.let { if (pc != null) addVideoTrack(it) }
        val target = if (swapped) remoteVideo else localVideo
        if (cornerShowing == target) {
            // the PIP shows the opposite of the big view, so it is mirrored exactly when the big view isn't
            try { v.setMirror(!swapped) } catch (_: Exception) {}
            return
        }
        try { cornerShowing?.removeSink(v) } catch (_: Exception) {}
        cornerShowing = null
        target?.let { t -> try { t.addSink(v); cornerShowing = t } catch (_: Exception) {} }
        try { v.setMirror(!swapped) } catch (_: Exception) {}
    }

    // Tap-to-swap: rebinds sinks and mirror of both views
    fun swapViews() {
        // Swapping is a no-op unless both tracks exist. Otherwise one view would lose its sink and
        // go blank.
        if (localVideo == null || remoteVideo == null) return
        swapped = !swapped
        remoteRenderer?.let { rebindRemote(it) }
        localRenderer?.let { rebindLocal(it) }
    }

    fun hasRemoteVideo(): Boolean = remoteVideo != null
    fun hasLocalVideo(): Boolean = localVideo != null

    private fun eglCtx(): EglBase.Context {
        if (eglBase == null) eglBase = EglBase.create()
        return eglBase!!.eglBaseContext
    }

    // front camera first, otherwise any camera; null if none or on error
    private fun createCapturer(): CameraVideoCapturer? {
        return try {
            val enumerator = Camera2Enumerator(appCtx)
            val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
            name?.let { enumerator.createCapturer(it, null) }
        } catch (_: Exception) { null }
    }

    // (Re)creates the camera track: tears down the previous capturer/source first
    private fun addVideoTrack(f: PeerConnectionFactory) {
        // Old capturer and source are torn down first. localVideo is set to null, so a failure
        // below leaves it null, which setupPeer reads as the camera still refusing.
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        videoCapturer = null
        try { videoSource?.dispose() } catch (_: Exception) {}
        videoSource = null
        try { captureHelper?.dispose() } catch (_: Exception) {}
        captureHelper = null
        localVideo = null
        try {
            val capturer = createCapturer()
            // No camera found: every failed attempt posts onLocalVideoFailed again, including each
            // setupPeer retry.
            if (capturer == null) { main.post { onLocalVideoFailed?.invoke() }; return }
            val surfaceHelper = SurfaceTextureHelper.create("SuchiCapture", eglCtx())
            val source = f.createVideoSource(false)
            // Kept before they can fail, so the next teardown releases them either way.
            captureHelper = surfaceHelper
            videoCapturer = capturer
            videoSource = source
            capturer.initialize(surfaceHelper, appCtx, source.capturerObserver)
            // Capture is requested at 1280x720 and 24 fps.
            capturer.startCapture(1280, 720, 24)
            localVideo = f.createVideoTrack("suchi_video", source)
            // Adding a track mid-call fires onRenegotiationNeeded, which re-offers once a remote
            // description exists.
            pc?.addTrack(localVideo!!, listOf("suchi_stream"))
            localRenderer?.let { rebindLocal(it) }
        } catch (e: Exception) {
            main.post { onLocalVideoFailed?.invoke() } // -> call UI falls back to audio
        }
    }

    /**
     * Any init error is swallowed, so the sink is still bound to the view.
     */
    fun attachLocal(v: SurfaceViewRenderer) { try { v.init(eglCtx(), null) } catch (_: Exception) {}; rebindLocal(v) }
    fun attachRemote(v: SurfaceViewRenderer) { try { v.init(eglCtx(), null) } catch (_: Exception) {}; rebindRemote(v) }

    // leave the call screen: detach everything we attached, then drop refs
    fun detachRenderers() {
        listOf(localRenderer, remoteRenderer).forEach { r ->
            try { localVideo?.removeSink(r) } catch (_: Exception) {}
            try { remoteVideo?.removeSink(r) } catch (_: Exception) {}
            try { r?.release() } catch (_: Exception) {}
        }
        // Clearing the bound-track refs makes the next attach bind from scratch, because null
        // never equals a live target.
        localRenderer = null; remoteRenderer = null; fullShowing = null; cornerShowing = null
    }

    // camera flip - no new offer needed
    fun flipCamera() {
        try { videoCapturer?.switchCamera(null) } catch (_: Exception) {}
    }

    // ICE can arrive before setRemoteDescription finished - hold it, never drop
    internal fun flushIce() {
        val p = pc ?: return
        if (p.remoteDescription == null) return
        // Queued candidates are applied in arrival order. The queue is cleared only after all of
        // them are added.
        for (c in pendingIce) p.addIceCandidate(c)
        pendingIce.clear()
    }

    // CALLER side: build the offer, hand SDP to the signaling layer
    fun startOutgoing(withVideo: Boolean, onOffer: (String) -> Unit) {
        setupPeer(withVideo) {
            val offerPc = pc ?: return@setupPeer
            offerPc.createOffer(object : SdpAdapter() {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    if (sdp == null) return
                    pc?.setLocalDescription(object : SdpAdapter() {
                        override fun onSetSuccess() { main.post { onOffer(sdp.description) } }
                    }, sdp)
                }
                override fun onCreateFailure(err: String?) { main.post { onFailed?.invoke("couldn't start the call") } }
            }, MediaConstraints())
        }
    }

    // CALLEE side: received offer -> set remote, create answer
    fun acceptOffer(offerSdp: String, withVideo: Boolean, onAnswer: (String) -> Unit) {
        setupPeer(withVideo) {
            val answerPc = pc ?: return@setupPeer
            answerPc.setRemoteDescription(object : SdpAdapter() {
                override fun onSetSuccess() {
                    // Held candidates are flushed once the remote offer is set, on the main thread
                    // where addIce queues them.
                    main.post { flushIce() }
                    pc?.createAnswer(object : SdpAdapter() {
                        override fun onCreateSuccess(sdp: SessionDescription?) {
                            if (sdp == null) return
                            pc?.setLocalDescription(object : SdpAdapter() {
                                override fun onSetSuccess() { main.post { onAnswer(sdp.description) } }
                            }, sdp)
                        }
                    }, MediaConstraints())
                }
                override fun onSetFailure(err: String?) { main.post { onFailed?.invoke("call setup failed — try again") } }
            }, SessionDescription(SessionDescription.Type.OFFER, offerSdp))
        }
    }

    // CALLER: received answer -> set remote
    fun onAnswerReceived(answerSdp: String) {
        pc?.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() { main.post { flushIce() } }
        }, SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
    }

    fun addIce(sdp: String, mid: String, idx: Int) {
        // IceCandidate takes (mid, index, sdp), which is a different order from this method's
        // parameters.
        val c = IceCandidate(mid, idx, sdp)
        // A candidate is applied at once only when both pc and its remote description exist.
        // Otherwise it is queued until flushIce runs.
        if (pc != null && pc!!.remoteDescription != null) pc!!.addIceCandidate(c) else pendingIce.add(c)
    }

    // switch to communication mode and pick the initial output
    fun begin(speakerOn: Boolean) {
        // The communication mode is set before the first output is chosen. Any error is ignored
        // and routing is still tried.
        try { audioMan?.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) {}
        setOutput(if (speakerOn) "speaker" else "earpiece")
    }

    // Routes audio to "speaker", "bluetooth" or the earpiece (anything else).
    // API 31+: communication-device routing; false if the requested device isn't available.
    // Older: legacy speakerphone / SCO switches.
    fun setOutput(which: String): Boolean = try {
        val am = audioMan
        if (am == null) false
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = am.availableCommunicationDevices
            if (which == "speaker") {
                val dev = devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }
                // Returns false when no built-in speaker is listed, and the route is left
                // unchanged.
                dev != null && am.setCommunicationDevice(dev)
            } else if (which == "bluetooth") {
                val dev = devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                }
                dev != null && am.setCommunicationDevice(dev)
            } else {
                am.clearCommunicationDevice()
                true // the default route is the earpiece
            }
        } else {
            if (which == "speaker") {
                am.stopBluetoothSco()
                am.isBluetoothScoOn = false
                am.isSpeakerphoneOn = true
            } else if (which == "bluetooth") {
                am.isSpeakerphoneOn = false
                // Starting SCO completes asynchronously. true here means the switches were issued,
                // not that headset audio is active yet.
                am.startBluetoothSco()
                am.isBluetoothScoOn = true
            } else {
                am.stopBluetoothSco()
                am.isBluetoothScoOn = false
                am.isSpeakerphoneOn = false
            }
            true
        }
    } catch (_: Exception) { false }

    // Whether a Bluetooth headset can take the call audio
    fun hasBluetooth(): Boolean = try {
        val am = audioMan
        if (am == null) false
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = am.availableCommunicationDevices
            if (devices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) true
            else {
                // no SCO device yet: look for a paired audio/video device on an enabled adapter
                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null || !adapter.isEnabled) false
                else try {
                    adapter.bondedDevices?.any {
                        it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
                    } == true
                } catch (_: SecurityException) { true }
            }
        } else am.isBluetoothScoAvailableOffCall
    } catch (_: Exception) { false }

    fun setSpeaker(on: Boolean): Boolean = setOutput(if (on) "speaker" else "earpiece")

    private var micMuted = false

    /**
     * Mute only disables the track. The sender stays in the connection, so no renegotiation takes
     * place.
     */
    fun setMicMute(muted: Boolean) { micMuted = muted; try { localAudio?.setEnabled(!muted) } catch (_: Exception) {} }

    // hold = silence both directions without dropping the call
    fun setHold(hold: Boolean) {
        // Hold and mute share localAudio. Taking the call off hold leaves a muted mic off.
        try { localAudio?.setEnabled(!hold && !micMuted) } catch (_: Exception) {}
        try { remoteAudio?.setEnabled(!hold) } catch (_: Exception) {}
    }

    fun hangup() {
        // A camera retry still pending would build a new connection after the call ended.
        main.removeCallbacksAndMessages(this)
        // stop -> dispose -> drop refs
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        videoCapturer = null
        try { videoSource?.dispose() } catch (_: Exception) {}
        videoSource = null
        try { captureHelper?.dispose() } catch (_: Exception) {}
        captureHelper = null
        // Renderers are detached before the track refs are dropped, while both still point to live
        // tracks for removeSink.
        detachRenderers()
        try { localVideo?.dispose() } catch (_: Exception) {}
        // The next call starts with fresh camera retries and with the remote video in the big
        // view.
        localVideo = null; remoteVideo = null; swapped = false; videoRetry = 0
        // each step can throw on its own; one failure must not block the rest
        try { pc?.close() } catch (_: Exception) {}
        try { pc?.dispose() } catch (_: Exception) {}
        pc = null
        try { localAudio?.dispose() } catch (_: Exception) {}
        try { audioSource?.dispose() } catch (_: Exception) {}
        localAudio = null; remoteAudio = null; audioSource = null; micMuted = false
        // Candidates held from this call are dropped so they never reach the next connection.
        pendingIce.clear()
        try {
            // reset audio routing and mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioMan?.clearCommunicationDevice()
            audioMan?.stopBluetoothSco()
            audioMan?.isSpeakerphoneOn = false
            // The mode goes back to normal last, after routing has been cleared.
            audioMan?.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
    }
}
