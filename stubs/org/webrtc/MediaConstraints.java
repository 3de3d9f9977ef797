// Stand-in for the WebRTC library's MediaConstraints: no constraints.
package org.webrtc;

public class MediaConstraints {}
