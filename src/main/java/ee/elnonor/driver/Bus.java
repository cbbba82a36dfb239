package ee.elnonor.driver;

import android.content.SharedPreferences;

class Bus {
	static String apply(SharedPreferences p, int index) { return ""; }
	static int speed(SharedPreferences p, android.location.Location gps) { return -1; }
	static String report(SharedPreferences p) { return ""; }
}
