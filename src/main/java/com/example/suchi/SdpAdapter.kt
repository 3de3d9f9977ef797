package com.example.suchi

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// Observer base for the offer/answer steps: each step overrides only the callback it waits for.
open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
