# Stand-in for the analytics server: python3 stubs/server.py PORT serves http://127.0.0.1:PORT/
import json, sys, uuid
from http.server import BaseHTTPRequestHandler, HTTPServer

ids = {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        print(self.path, body, flush=True)
        reply = {"succeeded": True}
        if self.path == "/users":
            reply["userId"] = ids.setdefault(body["sdkUserId"], str(uuid.uuid4()))
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(reply).encode())


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
