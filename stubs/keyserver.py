#!/usr/bin/python3
"""Stand-in HKP key server for tests and tries (Python 3 standard library only).

Usage: keyserver.py PORT [HOME]
Listens on 127.0.0.1:PORT. Keys uploaded with POST /pks/add (form field keytext, as gpg's
gpgkeys_hkp sends them) are imported into a gpg1 keyring in HOME (default: a fresh temporary
folder). GET /pks/lookup answers op=index (machine-readable "info:/pub:/uid:" lines, search text
matched case-insensitively against user ids and key ids) and op=get (the armoured key exported
from that keyring) - nothing is canned. Unknown keys give 404.
"""
import os, re, subprocess, sys, tempfile
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, quote, urlsplit

PORT = int(sys.argv[1])
HOME = sys.argv[2] if len(sys.argv) > 2 else tempfile.mkdtemp(prefix="keyserver-")
os.makedirs(HOME, mode=0o700, exist_ok=True)


def gpg(*args, data=None):
    return subprocess.run(["gpg1", "--batch", "--no-tty", "--homedir", HOME] + list(args),
                          input=data, stdout=subprocess.PIPE, stderr=subprocess.PIPE)


def unescape(s):  # gpg colon listings write e.g. ":" as \x3a
    return re.sub(r"\\x([0-9a-fA-F]{2})", lambda m: chr(int(m.group(1), 16)), s)


def index(text):
    """Machine-readable index of the keys whose user id or key id matches text."""
    text = text.lower()
    hexid = text[2:] if text.startswith("0x") else text
    hexid = hexid if len(hexid) >= 8 and not hexid.strip("0123456789abcdef") else ""
    keys, cur = [], None
    listing = gpg("--with-colons", "--fixed-list-mode", "--with-fingerprint", "--list-keys").stdout
    for line in listing.decode("utf-8", "replace").splitlines():
        f = line.split(":")
        if f[0] == "pub":
            cur = {"pub": f, "uids": [], "fpr": ""}
            keys.append(cur)
        elif f[0] == "fpr" and cur and not cur["fpr"]:
            cur["fpr"] = f[9].lower()
        elif f[0] == "uid" and cur:
            cur["uids"].append((unescape(f[9]), f))
        elif f[0] == "sub":
            cur = None  # fpr lines of subkeys must not replace the primary key's
    out = []
    for k in keys:
        ids = k["fpr"] or k["pub"][4].lower()
        if not ((hexid and ids.endswith(hexid)) or any(text in u.lower() for u, _ in k["uids"])):
            continue
        p = k["pub"]
        flags = "r" if p[1] == "r" else ("e" if p[1] == "e" else "")
        out.append("pub:%s:%s:%s:%s:%s:%s" % (p[4], p[3], p[2], p[5], p[6], flags))
        out += ["uid:%s:%s:%s:" % (quote(u, safe=" <>@()!,.-_+'"), uf[5], uf[6]) for u, uf in k["uids"]]
    return out, len([l for l in out if l.startswith("pub:")])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # so curl's "Expect: 100-continue" gets answered at once

    def reply(self, code, body, ctype="text/plain"):
        body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)
        self.close_connection = True

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        op, search = q.get("op", ""), q.get("search", "")
        if url.path != "/pks/lookup" or not search:
            return self.reply(404, "Not found\n")
        if op == "index":
            lines, n = index(search)
            if not n:
                return self.reply(404, "No matching keys\n")
            return self.reply(200, "info:1:%d\n%s\n" % (n, "\n".join(lines)))
        if op == "get":
            key = gpg("--armor", "--export", "--", search).stdout.decode("utf-8", "replace")
            if "BEGIN PGP PUBLIC KEY BLOCK" not in key:
                return self.reply(404, "No matching keys\n")
            return self.reply(200, key, "application/pgp-keys")
        self.reply(501, "Not implemented\n")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        keytext = parse_qs(body).get("keytext", [""])[0]
        if urlsplit(self.path).path != "/pks/add" or "BEGIN PGP PUBLIC KEY BLOCK" not in keytext:
            return self.reply(400, "No keytext\n")
        r = gpg("--import", data=keytext.encode("utf-8"))
        self.reply(200 if r.returncode == 0 else 500, (r.stdout + r.stderr).decode("utf-8", "replace"))


server = HTTPServer(("127.0.0.1", PORT), Handler)
print("listening on 127.0.0.1:%d (keyring in %s)" % (server.server_address[1], HOME), flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    pass
