#!/usr/bin/python3
"""Stand-in for the camera (a device): a small RTSP server that serves a live test picture,
320x240 MJPEG at 25 frames a second, at rtsp://127.0.0.1:8554/live. The factory is shared, so
the buffer and the player can both connect to the one stream. Run it with /usr/bin/python3."""
import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer

Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1")
server.set_service("8554")
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch(
    "( videotestsrc is-live=true ! video/x-raw,format=I420,width=320,height=240,framerate=25/1"
    " ! jpegenc ! rtpjpegpay name=pay0 pt=26 )")
factory.set_shared(True)
server.get_mount_points().add_factory("/live", factory)
server.attach(None)
print("camera: rtsp://127.0.0.1:8554/live", flush=True)
GLib.MainLoop().run()
