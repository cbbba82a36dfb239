package ee.elnonor.driver;

class Diagnostics {
	static void open(Main m) {}
}
