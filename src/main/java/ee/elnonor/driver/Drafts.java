package ee.elnonor.driver;

import java.util.ArrayList;

class Drafts {
	static int[] colors = {0xFFFFB841, 0xFF028AC7, 0xFF8E6BFF};
	static ArrayList<String> all(Main m) { return new ArrayList<>(); }
	static void add(Main m, double lat, double lon, int course, String label, float accuracy) {}
	static boolean change(Main m, String old, String now, boolean undo) { return false; }
	static void save(Main m, Mark mark, int state) {}
	static void review(Main m, Mark mark) {}
	static void open(Main m) {}
}
