// Stand-in for the WebRTC library's PeerConnectionFactory: makes connections, sources and tracks.
package org.webrtc;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static InitializationOptions builder(android.content.Context c) { return new InitializationOptions(); }
    public InitializationOptions setEnableInternalTracer(boolean on) { return this; }
    public InitializationOptions createInitializationOptions() { return this; }
  }
  /**
   * Does nothing here, while WebRTC's initialize loads its native library and must run first.
   */
  public static void initialize(InitializationOptions o) {}
  public static PeerConnectionFactory builder() { return new PeerConnectionFactory(); }
  public PeerConnectionFactory setVideoEncoderFactory(DefaultVideoEncoderFactory f) { return this; }
  public PeerConnectionFactory setVideoDecoderFactory(DefaultVideoDecoderFactory f) { return this; }
  public PeerConnectionFactory createPeerConnectionFactory() { return this; }
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration c, PeerConnection.Observer o) { return new PeerConnection(o); }
  public AudioSource createAudioSource(MediaConstraints c) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource s) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
  /**
   * Ignores the source, so the track carries no video.
   */
  public VideoTrack createVideoTrack(String id, VideoSource s) { return new VideoTrack(id); }
}
