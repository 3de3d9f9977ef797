// Stand-in for the WebRTC library's DefaultVideoEncoderFactory: ignored.
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context c, boolean vp8, boolean h264) {}
}
