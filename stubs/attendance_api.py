#!/usr/bin/env python3
"""Stand-in for the company ERP's attendance API, which can't be had here: it takes the
DutyLocationService uploads (POST /api/hr/attendance/pings, "Authorization: Bearer <token>",
{"secure": 1, "points": [{lat, lng, accuracy, at}]}) on this machine.

    python3 stubs/attendance_api.py PORT TOKEN=on|off ...

A token given as "on" is on duty, one given as "off" has checked out; any other token gets 401.
Each point received is printed as one JSON line with its token."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

duty = dict(arg.split('=', 1) for arg in sys.argv[2:])


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        token = self.headers.get('Authorization', '').removeprefix('Bearer ')
        if self.path != '/api/hr/attendance/pings':
            return self.answer(404, {'error': 'not found'})
        if token not in duty:
            return self.answer(401, {'error': 'unknown token'})
        points = json.loads(self.rfile.read(int(self.headers['Content-Length'])))['points']
        for point in points:
            print(json.dumps(dict(point, token=token)), flush=True)
        self.answer(200, {'onDuty': duty[token] == 'on', 'received': len(points)})

    def answer(self, status, value):
        body = json.dumps(value).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
