// Stand-in for the WebRTC library's MediaStreamTrack: an id and enabled flag.
package org.webrtc;

public abstract class MediaStreamTrack {
  private final String id;
  private boolean enabled = true;
  MediaStreamTrack(String id) { this.id = id; }
  public String id() { return id; }
  public boolean enabled() { return enabled; }
  public boolean setEnabled(boolean e) { enabled = e; return true; }
  public void dispose() {}
}
