package ee.elnonor.driver;

/** Whether an OBD speed reading can be used: a plausible value at most 3 s old. */
class Profiles {
	static boolean fresh(int speed, long ageMs) { return speed >= 0 && speed < 300 && ageMs >= 0 && ageMs <= 3000; }
}
