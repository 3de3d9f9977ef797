// Stand-in for the WebRTC library's SurfaceTextureHelper: an empty helper.
package org.webrtc;

public class SurfaceTextureHelper {
  public static SurfaceTextureHelper create(String name, EglBase.Context c) { return new SurfaceTextureHelper(); }
  public void dispose() {}
}
