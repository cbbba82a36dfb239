package ee.elnonor.driver;

class Profiles {
	static boolean fresh(int speed, long ageMs) { return false; }
}
