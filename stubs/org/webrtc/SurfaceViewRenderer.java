// Stand-in for the WebRTC library's SurfaceViewRenderer: a plain View used as a video sink.
package org.webrtc;

import android.content.Context;

public class SurfaceViewRenderer extends android.view.View implements VideoSink {
  public interface RendererEvents {}
  public SurfaceViewRenderer(Context c) { super(c); }
  public void init(EglBase.Context egl, RendererEvents events) {}
  public void setMirror(boolean mirror) {}
  public void release() {}
}
