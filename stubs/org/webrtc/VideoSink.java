// Stand-in for the WebRTC library's VideoSink: a target for video.
package org.webrtc;

public interface VideoSink {}
