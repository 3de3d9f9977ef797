// Stand-in for the WebRTC library's AudioSource: an empty mic source.
package org.webrtc;

public class AudioSource {
  public void dispose() {}
}
