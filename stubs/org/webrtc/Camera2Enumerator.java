// Stand-in for the WebRTC library's Camera2Enumerator: the cameras of Android's CameraManager.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.*;

public class Camera2Enumerator {
  private final CameraManager cameras;
  public Camera2Enumerator(Context c) { cameras = c.getSystemService(CameraManager.class); }
  public String[] getDeviceNames() throws CameraAccessException { return cameras.getCameraIdList(); }
  public boolean isFrontFacing(String name) throws CameraAccessException {
    Integer f = cameras.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
    return f != null && f == CameraCharacteristics.LENS_FACING_FRONT;
  }
  public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler h) throws CameraAccessException {
    // Ignores the events handler here, while WebRTC's capturer reports camera events to it.
    return new CameraVideoCapturer(getDeviceNames(), name);
  }
}
