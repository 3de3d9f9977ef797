// Stand-in for the WebRTC library's CapturerObserver: a frame target.
package org.webrtc;

public interface CapturerObserver {}
