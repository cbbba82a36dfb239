package ee.elnonor.driver;

import android.content.Context;

class Journal {
	static void pick(Main m) {}
	static void clear(Context c) {}
	static void log(String line) {}
}
