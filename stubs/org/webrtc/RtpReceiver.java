// Stand-in for the WebRTC library's RtpReceiver: holds a remote track.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;
  RtpReceiver(MediaStreamTrack t) { track = t; }
  public MediaStreamTrack track() { return track; }
}
