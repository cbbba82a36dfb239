package ee.elnonor.driver;

class Tracks {
	static void open(Main m) {}
}
