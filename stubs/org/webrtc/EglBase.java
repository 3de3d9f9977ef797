// Stand-in for the WebRTC library's EglBase: one shared, empty EGL context.
package org.webrtc;

public class EglBase {
  public interface Context {}
  private final Context context = new Context() {};
  public static EglBase create() { return new EglBase(); }
  public Context getEglBaseContext() { return context; }
}
