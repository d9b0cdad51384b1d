#!/usr/bin/env python3
"""Stands in for the promotion server (https://promotions.example) that PromotionService asks for
its shop lists: serves the files under files/ as they are (/app/shops.json, the default list, and
/app/shop_demo/<code>.json, a promotion code's list) and answers 404 for a missing file.

    python3 stubs/promotion-server/server.py PORT
"""
import functools
import http.server
import os
import sys

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'files')
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=root)
server = http.server.ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), handler)
print('Serving %s on http://127.0.0.1:%d' % (root, server.server_port), flush=True)
server.serve_forever()
