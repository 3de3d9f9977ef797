// Stand-in for the WebRTC library's PeerConnection: offer/answer/ICE between connections in one process.
package org.webrtc;

import static org.webrtc.PeerConnection.SignalingState.*;
import static org.webrtc.SessionDescription.Type.*;

import java.lang.ref.WeakReference;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
  public enum SdpSemantics { UNIFIED_PLAN }
  public enum ContinualGatheringPolicy { GATHER_ONCE }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public static class IceServer {
    public static IceServer builder(String url) { return new IceServer(); }
    public static IceServer builder(List<String> urls) { return new IceServer(); }
    public IceServer setUsername(String u) { return this; }
    public IceServer setPassword(String p) { return this; }
    public IceServer createIceServer() { return this; }
  }
  public static class RTCConfiguration {
    public SdpSemantics sdpSemantics;
    public ContinualGatheringPolicy continualGatheringPolicy;
    public RTCConfiguration(List<IceServer> servers) {}
  }
  public interface Observer {
    void onSignalingChange(SignalingState s);
    void onIceConnectionChange(IceConnectionState s);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState s);
    void onIceCandidate(IceCandidate c);
    void onIceCandidatesRemoved(IceCandidate[] c);
    void onAddStream(MediaStream s);
    void onRemoveStream(MediaStream s);
    void onDataChannel(DataChannel d);
    void onRenegotiationNeeded();
    void onAddTrack(RtpReceiver r, MediaStream[] s);
    void onTrack(RtpTransceiver t);
  }

  // SDP: "v=0", "o=- <connection id> 0 IN IP4 127.0.0.1", then "m=<audio|video> <track id>" per track.
  private static final String SDP = "v=0\r?\no=- \\S+ 0 IN IP4 127\\.0\\.0\\.1(\r?\nm=(audio|video) \\S+)*\\s*";
  private static final Map<String, WeakReference<PeerConnection>> REGISTRY = new ConcurrentHashMap<>();
  private static final AtomicInteger COUNT = new AtomicInteger();
  private final String id = "pc" + COUNT.incrementAndGet();
  private final Observer observer;
  private final List<MediaStreamTrack> tracks = new ArrayList<>();
  private final Set<String> remoteTracks = new HashSet<>();
  private final List<IceCandidate> candidates = new ArrayList<>();
  private SessionDescription local, remote;
  private String peer;
  private SignalingState signaling = STABLE;
  private IceConnectionState ice = IceConnectionState.NEW;

  PeerConnection(Observer o) { observer = o; REGISTRY.put(id, new WeakReference<>(this)); }

  public void addTrack(MediaStreamTrack t, List<String> streamIds) {
    tracks.add(t);
    if (remote != null) observer.onRenegotiationNeeded();
  }
  public void createOffer(SdpObserver o, MediaConstraints c) { create(o, OFFER, signaling != CLOSED); }
  public void createAnswer(SdpObserver o, MediaConstraints c) { create(o, ANSWER, signaling == HAVE_REMOTE_OFFER); }
  private void create(SdpObserver o, SessionDescription.Type type, boolean ok) {
    if (!ok) { o.onCreateFailure("cannot create " + type + " in " + signaling); return; }
    StringBuilder s = new StringBuilder("v=0\r\no=- " + id + " 0 IN IP4 127.0.0.1\r\n");
    for (MediaStreamTrack t : tracks) s.append(t instanceof VideoTrack ? "m=video " : "m=audio ").append(t.id()).append("\r\n");
    // Calls the observer synchronously on the caller's thread, while WebRTC reports results
    // asynchronously on its own thread.
    o.onCreateSuccess(new SessionDescription(type, s.toString()));
  }

  public void setLocalDescription(SdpObserver o, SessionDescription d) { set(o, d, true); }
  public void setRemoteDescription(SdpObserver o, SessionDescription d) { set(o, d, false); }
  private void set(SdpObserver o, SessionDescription d, boolean isLocal) {
    boolean offer = d != null && d.type == OFFER;
    SignalingState from = offer ? STABLE : isLocal ? HAVE_REMOTE_OFFER : HAVE_LOCAL_OFFER;
    // Accepts only SDP in this stub's loopback form, so standard SDP from the real library fails
    // here.
    if (d == null || d.description == null || !d.description.matches(SDP) || signaling != from) {
      o.onSetFailure("bad description in " + signaling);
      return;
    }
    boolean firstLocal = isLocal && local == null;
    if (isLocal) local = d; else remote = d;
    setSignaling(!offer ? STABLE : isLocal ? HAVE_LOCAL_OFFER : HAVE_REMOTE_OFFER);
    if (!isLocal) {
      String[] lines = d.description.trim().split("\r?\n");
      peer = lines[1].split(" ")[1];
      for (int i = 2; i < lines.length; i++) {
        if (!remoteTracks.add(lines[i])) continue;
        String tid = lines[i].split(" ")[1];
        RtpReceiver r = new RtpReceiver(lines[i].startsWith("m=video") ? new VideoTrack(tid) : new AudioTrack(tid));
        observer.onTrack(new RtpTransceiver(r));
        observer.onAddTrack(r, new MediaStream[0]);
      }
    }
    o.onSetSuccess();
    // Sends one made-up loopback candidate, while WebRTC gathers real candidates asynchronously.
    if (firstLocal) observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host ufrag " + id));
    checkIce();
  }

  public SessionDescription getRemoteDescription() { return remote; }
  public SignalingState signalingState() { return signaling; }

  public boolean addIceCandidate(IceCandidate c) {
    if (remote == null || signaling == CLOSED || c == null) return false;
    candidates.add(c);
    checkIce();
    return true;
  }

  public void close() {
    if (signaling == CLOSED) return;
    REGISTRY.remove(id);
    setSignaling(CLOSED);
    setIce(IceConnectionState.CLOSED);
    WeakReference<PeerConnection> ref = peer == null ? null : REGISTRY.get(peer);
    PeerConnection p = ref == null ? null : ref.get();
    // Closing also closes the in-process peer, while WebRTC's close never closes the remote side.
    if (p != null && (p.peer == null || p.peer.equals(id))) p.close();
  }

  public void dispose() { close(); }

  private void checkIce() {
    // Connects as soon as one candidate arrives, with no network checks, unlike WebRTC.
    if (ice != IceConnectionState.NEW || local == null || remote == null || candidates.isEmpty()) return;
    setIce(IceConnectionState.CHECKING);
    setIce(IceConnectionState.CONNECTED);
  }
  private void setSignaling(SignalingState s) { signaling = s; observer.onSignalingChange(s); }
  private void setIce(IceConnectionState s) { ice = s; observer.onIceConnectionChange(s); }
}
