package ee.elnonor.driver;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/** Asks Android's screen-capture consent; allowed, it starts Scan with the projection; refused, the waiting frame goes and the driver is told. */
public class CaptureConsent extends Activity {
	static void request(Trip t) { t.startActivity(new Intent(t, CaptureConsent.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
	@Override protected void onCreate(Bundle b) { super.onCreate(b); startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 1); }
	@Override protected void onActivityResult(int request, int result, Intent data) {
		if (result == RESULT_OK && data != null) startForegroundService(new Intent(this, Scan.class).setAction("capture").putExtra("code", result).putExtra("data", data));
		else { if (Trip.current != null) Trip.current.hidePending(); Account.toast(this, "Захват экрана не разрешён · рамка не показана"); }
		finish();
	}
}
