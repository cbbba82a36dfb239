package ee.elnonor.driver;

import android.content.Context;

class ObdPicker {
	static void open(Context c) {}
	static String summary(Context c) { return ""; }
}
