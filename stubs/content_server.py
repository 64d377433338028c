#!/usr/bin/env python3
"""Stand-in content server: serves the app's sample feed and audio files from stubs/content over
HTTP on localhost, for the network features (downloads, feed expansion, streams) to run on this machine.

    python3 stubs/content_server.py [port]      (default 8765, the port the sample data names)

It also stands in for a live radio server: /stream sends the MP3 files of content/stream in a loop,
paced at their bitrate, for as long as a listener stays connected, and /7.html is the station's
status page, one line of figures counted from the open stream connections:
current listeners, status (1 on air), peak listeners, max listeners, unique listeners, bitrate
(kbps), song title.
"""
import functools
import os
import sys
import threading
import time
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "content")
STREAM_DIR = os.path.join(ROOT, "stream")
MAX_LISTENERS = 32
# kbps by bitrate index, MPEG-1 Layer III
BITRATES = [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0]


def bitrate_of(data):
    """The bitrate in kbps of the first MPEG audio frame in data, 0 when there is none."""
    for i in range(len(data) - 2):
        if data[i] == 0xFF and data[i + 1] & 0xE0 == 0xE0:
            return BITRATES[data[i + 2] >> 4]
    return 0


class Station:
    """The live stream's state: who listens and what is on air."""

    def __init__(self):
        self.lock = threading.Lock()
        self.listeners = []
        self.peak = 0
        self.bitrate = 0
        self.song = ""

    def tracks(self):
        names = sorted(os.listdir(STREAM_DIR)) if os.path.isdir(STREAM_DIR) else []
        return [os.path.join(STREAM_DIR, n) for n in names if n.endswith(".mp3")]

    def status(self):
        with self.lock:
            return "%d,%d,%d,%d,%d,%d,%s" % (len(self.listeners), 1 if self.tracks() else 0, self.peak,
                                             MAX_LISTENERS, len(set(self.listeners)), self.bitrate, self.song)


station = Station()


class Handler(SimpleHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def do_GET(self):
        if self.path == "/stream":
            self.send_stream()
        elif self.path == "/7.html":
            body = ("<html><body>%s</body></html>" % station.status()).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        else:
            super().do_GET()

    def send_stream(self):
        tracks = station.tracks()
        if not tracks:
            self.send_error(404, "off air")
            return
        address = self.client_address[0]
        with station.lock:
            if len(station.listeners) >= MAX_LISTENERS:
                self.send_error(503, "listener limit reached")
                return
            station.listeners.append(address)
            station.peak = max(station.peak, len(station.listeners))
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.end_headers()
            while True:
                for path in tracks:
                    with open(path, "rb") as f:
                        data = f.read()
                    bitrate = bitrate_of(data) or 128
                    with station.lock:
                        station.bitrate = bitrate
                        station.song = os.path.splitext(os.path.basename(path))[0]
                    step = bitrate * 1000 // 8 // 4  # a quarter of a second of audio
                    for start in range(0, len(data), step):
                        self.wfile.write(data[start:start + step])
                        self.wfile.flush()
                        time.sleep(0.25)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with station.lock:
                station.listeners.remove(address)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=ROOT))
    print("content server on http://localhost:%d/ serving %s" % (port, ROOT), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
