package ee.elnonor.driver;

import android.app.Activity;

class CaptureConsent extends Activity {
	static void request(Trip t) {}
}
