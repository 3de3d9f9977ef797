// Stand-in for the WebRTC library's AudioTrack: an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id); }
}
