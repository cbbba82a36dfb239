package ee.elnonor.driver;

import android.content.SharedPreferences;

class Oil {
	static String status(SharedPreferences p) { return ""; }
	static void configure(Main m) {}
}
