package ee.elnonor.driver;

import java.util.ArrayList;

class Section {
	final ArrayList<Long> pts = new ArrayList<>();
	double length; int allowed = 3, dir;
	static class Pick { long p; }
	void add(long p) {}
	static double lat(long p) { return 0; }
	static double lon(long p) { return 0; }
	static double dist(long a, long b) { return 0; }
	String encode() { return ""; }
	static Section decode(String s) { return new Section(); }
	String way() { return ""; }
	String info() { return ""; }
	static Pick pick(Roads r, double lon, double lat, float radius) { return null; }
	static Section path(Roads r, Pick a, Pick b) { return null; }
}
