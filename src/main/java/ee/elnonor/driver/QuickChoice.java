package ee.elnonor.driver;

class QuickChoice {
	static String label(int id) { return ""; }
	static boolean defaultOn(int id) { return true; }
}
