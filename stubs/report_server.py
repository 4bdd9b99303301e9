#!/usr/bin/env python3
"""Stand-in for the report server at the device's gateway (ports 9001 and 9667).

It stores what the app posts into one folder, named at start (the first argument, or a new
temporary folder), and answers as the app's IDropboxService expects:
  POST /dropbox         a JSON report -> reports/<id>.json with its headers; {"status":0,"dropbox_id":id}
  POST /dropbox/upload  part "attachment" for header dropbox_id -> attachments/<id>/; unknown id: status 1
  POST /logcat_upload   part "attachment" -> logcat/
  POST /uploadtime      part "attachment" -> uploadtime/
A request without an Authorization header gets status 401. Listens on 127.0.0.1 only.
"""
import email.parser
import email.policy
import json
import os
import sys
import tempfile
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STORE = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else tempfile.mkdtemp(prefix="report-server-")
lock = threading.Lock()


def attachment(handler, body):
    """Returns (file name, bytes) of the multipart part named "attachment", or None."""
    head = b"Content-Type: " + handler.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
    for part in message.iter_parts() if message.is_multipart() else []:
        if part.get_param("name", header="content-disposition") == "attachment":
            return os.path.basename(part.get_filename() or "attachment"), part.get_payload(decode=True)
    return None


def save(folder, name, data):
    path = os.path.join(STORE, folder)
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, name), "wb") as out:
        out.write(data)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, answer):
        data = json.dumps(answer).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not self.headers.get("Authorization"):
            return self.reply(401, {"status": 401, "error": "no Authorization header"})
        if self.path == "/dropbox":
            report_id = uuid.uuid4().hex
            record = {"Authorization": self.headers["Authorization"],
                      "X-Dropbox-UA": self.headers.get("X-Dropbox-UA"),
                      "report": json.loads(body or b"null")}
            save("reports", report_id + ".json", json.dumps(record, indent=2).encode())
            return self.reply(200, {"status": 0, "dropbox_id": report_id})
        folders = {"/dropbox/upload": "attachments", "/logcat_upload": "logcat", "/uploadtime": "uploadtime"}
        if self.path not in folders:
            return self.reply(404, {"status": 404, "error": "unknown path"})
        part = attachment(self, body)
        if part is None:
            return self.reply(400, {"status": 400, "error": "no attachment part"})
        folder = folders[self.path]
        if self.path == "/dropbox/upload":
            report_id = os.path.basename(self.headers.get("dropbox_id") or "")
            if not os.path.exists(os.path.join(STORE, "reports", report_id + ".json")):
                return self.reply(200, {"status": 1, "error": "unknown dropbox_id"})
            folder = os.path.join(folder, report_id)
        with lock:
            name = "%d-%s" % (time.time() * 1000, part[0]) if self.path != "/dropbox/upload" else part[0]
            save(folder, name, part[1])
        self.reply(200, {"status": 0})


def main():
    servers = [ThreadingHTTPServer(("127.0.0.1", port), Handler) for port in (9001, 9667)]
    print("report server stand-in on 127.0.0.1:9001 and :9667, storing in " + STORE, flush=True)
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
