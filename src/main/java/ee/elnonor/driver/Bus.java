package ee.elnonor.driver;

import android.content.SharedPreferences;

class Bus {
	static String apply(SharedPreferences p, int index) { return ""; }
	/* km/h from the chosen source; GPS speed until a source is chosen. */
	static int speed(SharedPreferences p, android.location.Location gps) { return gps == null || !gps.hasSpeed() ? -1 : Math.round(gps.getSpeed() * 3.6f); }
	static String report(SharedPreferences p) { return ""; }
}
