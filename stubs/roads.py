#!/usr/bin/env python3
"""Stand-in for the road-base server's data: writes a sample roads.bin (the tiled format MapUpdate.local reads)
with a few streets near 59.437 N 24.75 E. Serve its folder with any static HTTP server, e.g.
    python3 stubs/roads.py target/www/roads.bin && python3 -m http.server -d target/www 8000
and the app's default mapUrl (http://localhost:8000/roads.bin) downloads it."""
import os, struct, sys

# (points as (lat, lon) in 1e-5 degrees, limit start->end, limit end->start); 0 unknown, 255 no travel.
streets = [
    ([(5943700, 2474000), (5943700, 2476000)], 50, 50),    # east-west street
    ([(5943200, 2475000), (5944200, 2475000)], 30, 30),    # north-south street
    ([(5943300, 2474000), (5943300, 2476000)], 90, 90),    # the southern road
    ([(5943300, 2474500), (5943700, 2474500)], 0, 0),      # limit not known
    ([(5943700, 2475500), (5944000, 2475500)], 40, 255),   # one-way north
    ([(5944000, 2475500), (5944000, 2475000)], 40, 40),    # back to the north-south street
    ([(5944150, 2474100), (5944150, 2474300)], 20, 20),    # a yard lane joined to no street
]
tiles = {}
for points, forward, back in streets:
    for (la0, lo0), (la1, lo1) in zip(points, points[1:]):
        steps = max(1, max(abs(la1 - la0), abs(lo1 - lo0)) // 100)  # one segment every 0.001 degree
        for i in range(steps):
            a = (la0 + (la1 - la0) * i // steps, lo0 + (lo1 - lo0) * i // steps)
            b = (la0 + (la1 - la0) * (i + 1) // steps, lo0 + (lo1 - lo0) * (i + 1) // steps)
            xt, yt = a[1] // 1000, a[0] // 1000
            rec = struct.pack(">4h2B", a[1] - xt * 1000, a[0] - yt * 1000, b[1] - xt * 1000, b[0] - yt * 1000, forward, back)
            tiles.setdefault(xt * 10000 + yt, []).append(rec)
keys = sorted(tiles)
data, offsets = b"", [0]
for k in keys:
    data += b"".join(tiles[k]); offsets.append(len(data))
path = sys.argv[1] if len(sys.argv) > 1 else "roads.bin"
os.makedirs(os.path.dirname(path) or ".", exist_ok=True)
with open(path, "wb") as out:
    out.write(struct.pack(">i", len(keys)) + struct.pack(">%di" % len(keys), *keys) + struct.pack(">%di" % len(offsets), *offsets) + data)
