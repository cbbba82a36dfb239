package ee.elnonor.driver;

import android.content.Context;

class MapUpdate {
	static volatile String status = "";
	static Roads local(Context c) { return null; }
	static void start(Context c, boolean estonian) {}
}
