package ee.elnonor.driver;

class Mark {
	static final String[] states = {"Черновик", "В LIMIT", "Очередь OSM"};
	String raw, label; long time; double lat, lon; int dir, state, source, screen; Section section;
	Mark(String raw) { this.raw = raw; }
	String encode() { return raw; }
	String title() { return label; }
	String date() { return ""; }
}
