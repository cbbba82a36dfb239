/*
 * Gives one 60 ms vibration at default strength, and does nothing when no vibrator service is
 * returned.
 */
package ee.elnonor.driver;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Short vibration confirming a reset. */
class Pulse {
	static void done(Context c) {
		Vibrator v = c.getSystemService(Vibrator.class);
		if (v != null) v.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
	}
}
