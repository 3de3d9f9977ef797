// Stand-in for the WebRTC library's DefaultVideoDecoderFactory: ignored.
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context c) {}
}
