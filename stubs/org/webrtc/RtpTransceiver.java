// Stand-in for the WebRTC library's RtpTransceiver: holds a receiver.
package org.webrtc;

public class RtpTransceiver {
  private final RtpReceiver receiver;
  RtpTransceiver(RtpReceiver r) { receiver = r; }
  public RtpReceiver getReceiver() { return receiver; }
}
