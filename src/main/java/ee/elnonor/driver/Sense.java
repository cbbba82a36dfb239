package ee.elnonor.driver;

class Sense {
	static void journal(Main m) {}
}
