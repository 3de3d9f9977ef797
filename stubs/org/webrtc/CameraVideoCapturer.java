// Stand-in for the WebRTC library's CameraVideoCapturer: captures nothing, switches camera name.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;

public class CameraVideoCapturer {
  public interface CameraEventsHandler {}
  public interface CameraSwitchHandler {}
  private final String[] names;
  private int current;
  CameraVideoCapturer(String[] names, String name) { this.names = names; current = Math.max(0, Arrays.asList(names).indexOf(name)); }
  public void initialize(SurfaceTextureHelper h, Context c, CapturerObserver o) {}
  /**
   * Delivers no frames in this stub, while WebRTC starts the camera.
   */
  public void startCapture(int width, int height, int fps) {}
  public void stopCapture() {}
  public void dispose() {}
  public void switchCamera(CameraSwitchHandler h) { if (names.length > 0) current = (current + 1) % names.length; }
}
