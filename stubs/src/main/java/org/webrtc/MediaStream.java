// Stand-in for the WebRTC Android library (org.webrtc), with only the members this app calls.
package org.webrtc;

public class MediaStream {
}
