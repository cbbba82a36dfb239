package ee.elnonor.driver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.IBinder;

class Scan extends Service {
	static Scan live;
	MediaProjection proj; boolean locked, showSaved;
	void lock(boolean on) {}
	void save() {}
	static boolean saved(Context c) { return false; }
	static void refreshOpacity() {}
	public IBinder onBind(Intent i) { return null; }
}
