#!/usr/bin/env python3
"""Stand-in for the moka operator, the cluster server that deploys applications and tells
publishers where a topic's subscribers run; it is not the operator itself.

It answers GET /topic/{topic}/hostnames with the application hosts, given on the command line,
whose GET /topics lists the topic. Both sides use the basic credentials MOKA_USERNAME and
MOKA_PASSWORD on port MOKA_APP_PORT.

    MOKA_APP_PORT=8080 MOKA_USERNAME=moka MOKA_PASSWORD=secret stubs/operator.py HOST...
"""
import base64, json, os, sys, urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(os.environ["MOKA_APP_PORT"])
CREDENTIALS = f'{os.environ["MOKA_USERNAME"]}:{os.environ["MOKA_PASSWORD"]}'.encode()
AUTHORIZATION = "Basic " + base64.b64encode(CREDENTIALS).decode()
HOSTS = sys.argv[1:]


def topics(host):
    request = urllib.request.Request(f"http://{host}:{PORT}/topics", headers={"Authorization": AUTHORIZATION})
    try:
        with urllib.request.urlopen(request, timeout=5) as response:
            return json.load(response)
    except OSError as error:
        print(f"{host} did not list its topics: {error}", file=sys.stderr)
        return []


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = self.path.strip("/").split("/")
        if self.headers.get("Authorization") != AUTHORIZATION:
            self.send_response(401)
            self.send_header("WWW-Authenticate", 'Basic realm="moka"')
            self.end_headers()
        elif len(parts) != 3 or parts[0] != "topic" or parts[2] != "hostnames":
            self.send_error(404)
        else:
            topic = urllib.parse.unquote(parts[1])
            body = json.dumps([host for host in HOSTS if topic in topics(host)]).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)


ThreadingHTTPServer(("", PORT), Handler).serve_forever()
