// Stand-in for the WebRTC library's VideoTrack: a video track and its sinks.
package org.webrtc;

import java.util.*;

public class VideoTrack extends MediaStreamTrack {
  private final Set<VideoSink> sinks = new LinkedHashSet<>();
  VideoTrack(String id) { super(id); }
  public void addSink(VideoSink s) { sinks.add(s); }
  public void removeSink(VideoSink s) { sinks.remove(s); }
  public void dispose() { sinks.clear(); }
}
