package ee.elnonor.driver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.PriorityQueue;

/** A road section: points along the road base (lat and lon in 1e-5° packed in a long), its length and directions. */
class Section {
	final ArrayList<Long> pts = new ArrayList<>();
	double length; int allowed = 3, dir;
	static class Pick { long p; }

	/* A point equal to the last one is skipped, since legs share their ends. */
	void add(long p) {
		if (!pts.isEmpty()) { long last = pts.get(pts.size() - 1); if (last == p) return; length += dist(last, p); }
		pts.add(p);
	}
	static long pack(long lat, long lon) { return lat << 32 | lon & 0xFFFFFFFFL; }
	static double lat(long p) { return (p >> 32) / 1e5; }
	static double lon(long p) { return (int) p / 1e5; }
	static double dist(long a, long b) {
		double y = (lat(b) - lat(a)) * 111320, x = (lon(b) - lon(a)) * 111320 * Math.cos(Math.toRadians((lat(a) + lat(b)) / 2));
		return Math.hypot(x, y);
	}
	/* Text with no ';': allowed,dir,points. */
	String encode() { StringBuilder b = new StringBuilder(allowed + "," + dir); for (long p : pts) b.append(',').append(p); return b.toString(); }
	static Section decode(String s) {
		String[] f = s.split(","); Section r = new Section();
		r.allowed = Integer.parseInt(f[0]); r.dir = Integer.parseInt(f[1]);
		for (int i = 2; i < f.length; i++) r.add(Long.parseLong(f[i]));
		return r;
	}
	String way() { return dir == 1 ? "A → B" : dir == 2 ? "B → A" : "в обе стороны"; }
	String info() {
		return Math.round(length) + " м · точек " + pts.size() + " · направления: " + (allowed == 3 ? "A → B и B → A" : allowed == 1 ? "только A → B" : allowed == 2 ? "только B → A" : "нет");
	}

	/* Calls each segment of the tiles xt0..xt1 × yt0..yt1: ends in absolute 1e-5° and the two limit bytes. */
	interface Visit { void segment(long a, long b, int forward, int back); }
	static void segments(Roads r, int xt0, int xt1, int yt0, int yt1, Visit v) {
		ByteBuffer d = r.data.duplicate();
		for (int xt = xt0; xt <= xt1; xt++) for (int yt = yt0; yt <= yt1; yt++) {
			int key = Arrays.binarySearch(r.keys, xt * 10000 + yt); if (key < 0) continue;
			d.position(r.offset[key]);
			while (d.position() < r.offset[key + 1]) {
				int x0 = d.getShort(), y0 = d.getShort(), x1 = d.getShort(), y1 = d.getShort();
				v.segment(pack(yt * 1000L + y0, xt * 1000L + x0), pack(yt * 1000L + y1, xt * 1000L + x1), d.get() & 255, d.get() & 255);
			}
		}
	}

	/* The nearest segment end within radius metres, null if none. */
	static Pick pick(Roads r, double lon, double lat, float radius) {
		if (r == null) return null;
		final long at = pack(Math.round(lat * 1e5), Math.round(lon * 1e5)); final Pick best = new Pick(); final double[] d = {radius};
		int xt = (int) Math.floor(lon * 100), yt = (int) Math.floor(lat * 100);
		segments(r, xt - 1, xt + 1, yt - 1, yt + 1, (a, b, f, k) -> {
			for (long p : new long[] {a, b}) { double e = dist(at, p); if (e <= d[0]) { d[0] = e; best.p = p; } } });
		return best.p != 0 ? best : null;
	}

	/* The shortest way along segments from a to b; allowed keeps the directions every segment permits (255 forbids one). */
	static Section path(Roads r, Pick a, Pick b) {
		if (a.p == b.p) throw new IllegalArgumentException("Выберите другую точку дороги");
		final HashMap<Long, ArrayList<long[]>> links = new HashMap<>(); // point → {next, forward byte, back byte}
		int x0 = (int) Math.floor(Math.min(lon(a.p), lon(b.p)) * 100) - 2, x1 = (int) Math.floor(Math.max(lon(a.p), lon(b.p)) * 100) + 2;
		int y0 = (int) Math.floor(Math.min(lat(a.p), lat(b.p)) * 100) - 2, y1 = (int) Math.floor(Math.max(lat(a.p), lat(b.p)) * 100) + 2;
		segments(r, x0, x1, y0, y1, (p, q, f, k) -> { if (f == 255 && k == 255) return;
			links.computeIfAbsent(p, z -> new ArrayList<>()).add(new long[] {q, f, k});
			links.computeIfAbsent(q, z -> new ArrayList<>()).add(new long[] {p, k, f}); });
		HashMap<Long, Double> best = new HashMap<>(); HashMap<Long, long[]> from = new HashMap<>();
		PriorityQueue<long[]> queue = new PriorityQueue<>((u, v) -> Long.compare(u[0], v[0])); // {bits of the distance, point}
		best.put(a.p, 0.0); queue.add(new long[] {0, a.p});
		while (!queue.isEmpty()) {
			long[] top = queue.poll(); long p = top[1]; double at = Double.longBitsToDouble(top[0]);
			if (at > best.get(p)) continue; if (p == b.p) break;
			for (long[] l : links.getOrDefault(p, new ArrayList<>())) {
				double d = at + dist(p, l[0]);
				if (d < best.getOrDefault(l[0], Double.MAX_VALUE)) { best.put(l[0], d); from.put(l[0], new long[] {p, l[1], l[2]}); queue.add(new long[] {Double.doubleToLongBits(d), l[0]}); }
			}
		}
		if (!from.containsKey(b.p)) throw new IllegalArgumentException("Между точками нет пути по дорогам");
		ArrayList<Long> way = new ArrayList<>(); Section s = new Section();
		for (long p = b.p; p != a.p; p = from.get(p)[0]) { long[] l = from.get(p); way.add(0, p);
			if (l[1] == 255) s.allowed &= ~1; if (l[2] == 255) s.allowed &= ~2; }
		s.add(a.p); for (long p : way) s.add(p);
		return s;
	}
}
