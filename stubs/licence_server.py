#!/usr/bin/env python3
"""Stand-in for the licence server (outside code that can't be had here).

It never grants anything: POST /api/activation/check and POST /api/activation/transfer always
answer 403 with a JSON error, and GET /pricing.html serves a plain page. Listens on 127.0.0.1;
the port is the first argument (0 picks a free one). Prints "port N" once it listens.
Usage: python3 stubs/licence_server.py 8765   then start the program with
       -Dapp.domain=http://127.0.0.1:8765
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PRICING = b"<!doctype html><title>Pricing</title><h1>Pricing</h1><p>No licence is granted here.</p>"


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path in ("/api/activation/check", "/api/activation/transfer"):
            body = json.dumps({"error": "No active licence for this device"}).encode()
            self.send(403, body, "application/json")
        else:
            self.send(404, b'{"error": "not found"}', "application/json")

    def do_GET(self):
        if self.path.split("?")[0] == "/pricing.html":
            self.send(200, PRICING, "text/html; charset=utf-8")
        else:
            self.send(404, b"not found", "text/plain")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print("port", server.server_address[1], flush=True)
    server.serve_forever()
