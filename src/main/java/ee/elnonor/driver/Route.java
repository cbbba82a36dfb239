package ee.elnonor.driver;

import java.util.ArrayList;
import java.util.Iterator;

class Route implements Iterable<Route.Fix> {
	static class Fix { long t; double lon, lat; Object span; }
	final ArrayList<Fix> fixes = new ArrayList<>();
	double minX, maxX, minY, maxY;
	Fix get(int i) { return fixes.get(i); }
	public Iterator<Fix> iterator() { return fixes.iterator(); }
}
