/*
 * Reads a track file once into fixes and skips lines with fewer than four fields. While reading,
 * it keeps the bounding box (minX/maxX longitude, minY/maxY latitude) and the summed length in
 * metres. Iterating yields the fixes in file order.
 */
package ee.elnonor.driver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

/** A recorded drive: the lines time;lon;lat;over of tracks/<start>.txt; the fixes of one overspeed episode share a span. */
class Route implements Iterable<Route.Fix> {
	static class Fix { long t; double lon, lat; Object span; }
	final ArrayList<Fix> fixes = new ArrayList<>();
	double minX = 180, maxX = -180, minY = 90, maxY = -90, metres;
	Route(File f) throws IOException {
		Object span = null;
		for (String line : Files.readAllLines(f.toPath())) { String[] v = line.split(";"); if (v.length < 4) continue;
			Fix x = new Fix(); x.t = Long.parseLong(v[0]); x.lon = Double.parseDouble(v[1]); x.lat = Double.parseDouble(v[2]);
			// Consecutive over=1 lines share one Object, and a 0 line resets to null, so the next
			// 1 starts a new span: flags 0,1,1,0,1 give null, A, A, null, B.
			span = v[3].equals("1") ? span == null ? new Object() : span : null; x.span = span;
			// The flat-earth step uses 111320 m per degree, with the longitude difference scaled
			// by the cosine of the new fix's latitude.
			if (!fixes.isEmpty()) { Fix p = get(fixes.size() - 1); metres += Math.hypot((x.lon - p.lon) * 111320 * Math.cos(Math.toRadians(x.lat)), (x.lat - p.lat) * 111320); }
			fixes.add(x); minX = Math.min(minX, x.lon); maxX = Math.max(maxX, x.lon); minY = Math.min(minY, x.lat); maxY = Math.max(maxY, x.lat); }
	}
	Fix get(int i) { return fixes.get(i); }
	public Iterator<Fix> iterator() { return fixes.iterator(); }
}
