#!/usr/bin/env python3
"""Stand-in for the game's servers, on this machine (http://localhost:18642/):

- the analytics session control (POST /sessionControl, AnalyticsClient.send): reads the request and answers the
  current time (response code 5) and the end code (0);
- the marketing server (Sauron's base URL): GET /requestInbox.php answers the inbox messages of store.json (beside
  this file) as a binary plist, GET /content/<language>/<contentName> a message's page;
- the online tournament's entry submission (GET /submitEntry?entry=...&checksum=..., OnlineTournament.submitEntry):
  checks the entry's checksum and records it (a line "entry: ..." on the output);
- static files: GET /files/<name> serves stubs/server/files/<name>;
- the game-data backup (POST /uploadGameData, /downloadGameData, GameDataTransfer's SauronRequests): keeps uploaded
  data under a new key (a file of target/stand-in-game-data, so that a later run finds it; a line "gameData: stored
  N bytes under KEY") and answers it as JSON "successResult"; a download by key answers the kept data as a segment,
  an unknown key the error segment;
- crash reports and contact messages (POST /submitreport.php, CrashReporting): records the report (a line "report:"
  with its subject, description and contact on the output, all its fields as a line of target/stand-in-reports.log).

Each request is logged on the output. Run: python3 stubs/server/server.py [port] [--until-input-ends]
(with the option it ends when its standard input does, as when the program host that started it ends).
"""
import datetime
import gzip
import hashlib
import http.server
import io
import json
import os
import plistlib
import random
import string
import struct
import sys
import threading
import time
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = 18642
# the uploaded game data, a file by key
GAME_DATA = os.path.join(HERE, '..', '..', 'target', 'stand-in-game-data')
REPORTS = os.path.join(HERE, '..', '..', 'target', 'stand-in-reports.log')


def store():
	with open(os.path.join(HERE, 'store.json'), encoding='utf-8') as f:
		return json.load(f)


def read_utf(stream):
	length, = struct.unpack('>H', stream.read(2))
	return stream.read(length).decode('utf-8', 'replace')


def read_parameters(stream):
	"""Key, value, ... up to an empty key."""
	parameters = {}
	while True:
		key = read_utf(stream)
		if not key:
			return parameters
		parameters[key] = read_utf(stream)


def session_request(body):
	"""The request AnalyticsClient.send writes: the data version, then gzip: the client's time and the app
	instance's parameters (key, value, ... up to an empty key), then its actions."""
	version = body[0]
	stream = io.BytesIO(gzip.decompress(body[1:]))
	client_time, = struct.unpack('>q', stream.read(8))
	return version, client_time, read_parameters(stream)


def sauron_request(body):
	"""The request SauronRequest writes: protocol, version, the app variation, then gzip: the parameters (key, value,
	... up to an empty key) and the request's own body."""
	stream = io.BytesIO(gzip.decompress(body[4:]))
	return read_parameters(stream), stream


def segment(kind, data):
	"""A segment of SauronRequest's answer: its id, length and data."""
	return struct.pack('>bi', kind, len(data)) + data


class Handler(http.server.BaseHTTPRequestHandler):
	protocol_version = 'HTTP/1.0'

	def answer(self, data, kind, code=200):
		self.send_response(code)
		self.send_header('Content-Type', kind)
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def do_POST(self):
		body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
		path = urllib.parse.urlsplit(self.path).path
		if path == '/uploadGameData':
			stream = sauron_request(body)[1]
			length, = struct.unpack('>i', stream.read(4))
			key = ''.join(random.choice(string.ascii_letters + string.digits) for _ in range(6))
			os.makedirs(GAME_DATA, exist_ok=True)
			with open(os.path.join(GAME_DATA, key), 'wb') as f:
				f.write(stream.read(length))
			print('gameData: stored %d bytes under %s' % (length, key), flush=True)
			return self.answer(json.dumps({'successResult': key}).encode(), 'application/json')
		if path == '/downloadGameData':
			key = sauron_request(body)[0].get('gameDataKey')
			stored = os.path.join(GAME_DATA, str(key))
			if str(key).isalnum() and os.path.isfile(stored):
				with open(stored, 'rb') as f:
					answer = segment(2, f.read())
			else:
				message = ('No game data for the key %s' % key).encode('utf-8')
				answer = segment(1, struct.pack('>H', len(message)) + message)
			return self.answer(answer + b'\0', 'application/octet-stream')
		if path == '/submitreport.php':
			report = dict(urllib.parse.parse_qsl(body.decode('utf-8')))
			with open(REPORTS, 'a', encoding='utf-8') as f:
				f.write(json.dumps(report) + '\n')
			print('report: ' + json.dumps({k: report[k] for k in ('subject', 'UserDescription', 'realname', 'email') if k in report}),
				flush=True)
			return self.answer(b'OK', 'text/plain')
		if path != '/sessionControl':
			return self.answer(b'', 'text/plain', 404)
		try:
			version, client_time, parameters = session_request(body)
		except Exception as e:
			return self.answer(str(e).encode(), 'text/plain', 400)
		print('session: version %d, client time %d, %s' % (version, client_time, sorted(parameters)), flush=True)
		now = int(time.time() * 1000)
		self.answer(struct.pack('>biq', 5, 8, now) + struct.pack('>b', 0), 'application/octet-stream')

	def do_GET(self):
		url = urllib.parse.urlsplit(self.path)
		query = dict(urllib.parse.parse_qsl(url.query))
		parts = url.path.strip('/').split('/')
		if url.path == '/requestInbox.php':
			messages = []
			for m in store()['messages']:
				m = {k: v for k, v in m.items() if k != 'content'}
				m['date'] = datetime.datetime.fromisoformat(m['date'])
				messages.append(m)
			return self.answer(plistlib.dumps({'messages': messages}, fmt=plistlib.FMT_BINARY), 'application/octet-stream')
		if len(parts) == 3 and parts[0] == 'content':
			for m in store()['messages']:
				if m.get('contentName') == parts[2]:
					return self.answer(m['content'].encode('utf-8'), 'text/html; charset=utf-8')
		if url.path == '/submitEntry' and 'entry' in query:
			keys = store().get('submitKeys', {})
			entry = json.loads(query['entry'])
			key = keys.get(str(entry.get('tournament')), '')
			if hashlib.sha256((query['entry'] + key).encode('utf-8')).hexdigest() != query.get('checksum'):
				return self.answer(b'bad checksum', 'text/plain', 403)
			print('entry: ' + query['entry'], flush=True)
			return self.answer(b'OK', 'text/plain')
		if len(parts) == 2 and parts[0] == 'files' and parts[1] not in ('', '.', '..'):
			path = os.path.join(HERE, 'files', parts[1])
			if os.path.isfile(path):
				with open(path, 'rb') as f:
					return self.answer(f.read(), 'application/octet-stream')
		self.answer(b'', 'text/plain', 404)

	def log_message(self, format, *args):
		print('%s %s' % (self.command, self.path), flush=True)


def end_with_input():
	sys.stdin.buffer.read()
	os._exit(0)


if __name__ == '__main__':
	args = [a for a in sys.argv[1:] if not a.startswith('--')]
	server = http.server.ThreadingHTTPServer(('127.0.0.1', int(args[0]) if args else PORT), Handler)
	print('listening on %d' % server.server_address[1], flush=True)
	if '--until-input-ends' in sys.argv:
		threading.Thread(target=end_with_input, daemon=True).start()
	server.serve_forever()
