// Stand-in for the WebRTC library's VideoSource: what a capturer feeds.
package org.webrtc;

public class VideoSource {
  private final CapturerObserver observer = new CapturerObserver() {};
  public CapturerObserver getCapturerObserver() { return observer; }
  public void dispose() {}
}
