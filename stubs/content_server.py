#!/usr/bin/env python3
"""Stand-in content server: serves the app's sample feed and audio files from stubs/content over
HTTP on localhost, for the network jobs (downloads, feed expansion, streams) to run on this machine.

    python3 stubs/content_server.py [port]      (default 8765, the port the sample data names)
"""
import functools
import os
import sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "content")


class Handler(SimpleHTTPRequestHandler):
    def log_message(self, format, *args):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=ROOT))
    print("content server on http://localhost:%d/ serving %s" % (port, ROOT), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
