// Stand-in for the WebRTC library's MediaStream: an empty handle.
package org.webrtc;

public class MediaStream {}
