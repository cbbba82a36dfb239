package ee.elnonor.driver;

class Vault {
	static void dialog(Main m, int page) {}
}
