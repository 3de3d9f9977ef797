// Stand-in for the WebRTC library's DataChannel: an empty handle.
package org.webrtc;

public class DataChannel {}
