#!/usr/bin/env python3
"""Stand-in for the operator's API (https://api.example/index.php?page=...), which cannot be had here.

Serves the pages the app calls -- domain_info, login, credit_submitter -- from a small data set of
its own, keeping sessions: a new login of a user ends that user's previous session. The app reaches
it through the JVM's https.proxyHost / https.proxyPort: the stub answers the proxy's CONNECT and then
speaks TLS itself, with a certificate for api.example that openssl makes at each start.
Usage: python3 stubs/api_stub.py [PORT]   (0 or none: any free port; prints the port, then the
certificate's PEM file, which the client is to trust)."""
import json, os, secrets, ssl, subprocess, sys, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SITES = {"1": {"domain": "http://site.example", "new_tab": "chat.example##help.example",
               "app_name": "KG855", "app_lang": "en"}}
USERS = {"alice": {"user_id": "101", "password": "alice123", "full_name": "Alice"},
         "bob": {"user_id": "102", "password": "bob456", "full_name": "Bob"}}
SESSIONS = {}  # user_id -> the current session id


def domain_info(p):
    site = SITES.get(p.get("web_id"))
    if site is None:
        return {"code": "0", "errMsg": "Unknown site"}
    return {"code": "1", "errMsg": "", "data": site}


def login(p):
    user = USERS.get(p.get("useracc"))
    if p.get("web_id") not in SITES or user is None or user["password"] != p.get("password"):
        return {"code": "0", "msg": "Wrong user name or password"}
    session_id = secrets.token_hex(16)
    SESSIONS[user["user_id"]] = session_id
    return {"code": "1", "msg": "", "data": {"user_id": user["user_id"], "session_id": session_id,
                                            "useracc": p["useracc"], "full_name": user["full_name"]}}


def credit_submitter(p):
    if p.get("web_id") not in SITES or SESSIONS.get(p.get("user_id")) != p.get("session_id"):
        return {"code": "2", "msg": "Your account has signed in elsewhere"}
    return {"code": "1", "msg": ""}


PAGES = {"domain_info": domain_info, "login": login, "credit_submitter": credit_submitter}


class Handler(BaseHTTPRequestHandler):
    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.request = TLS.wrap_socket(self.request, server_side=True)
        self.setup()
        self.close_connection = False

    def do_POST(self):
        page = parse_qs(urlsplit(self.path).query).get("page", [""])[0]
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        params = {k: v[0] for k, v in parse_qs(body).items()}
        answer = PAGES[page](params) if page in PAGES else {"code": "0", "msg": "Unknown page"}
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    folder = tempfile.mkdtemp()
    cert, key = os.path.join(folder, "api.example.pem"), os.path.join(folder, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=api.example",
                    "-addext", "subjectAltName=DNS:api.example", "-keyout", key, "-out", cert], check=True, capture_output=True)
    TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TLS.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], cert, sep="\n", flush=True)
    server.serve_forever()
