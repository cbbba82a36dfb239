/*
 * Starting a drive from Main's button runs the trip service and shows it in the status; ending it
 * writes a zero summary.
 */
package ee.elnonor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test public void driveBeginsFromMainAndEnds() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View root = main.getWindow().getDecorView();
		OptionsTest.find(root, "Наблюдение").performClick();
		Intent started = shadowOf(main).getNextStartedService();
		// Robolectric only records the started service, so the test builds and starts it by hand
		// with the same intent.
		Robolectric.buildService(Trip.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Trip.active());
		assertTrue(Home.status.getText().toString().contains("Поездка идёт"));
		OptionsTest.find(root, "Завершить").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Trip.active());
		// No fixes were fed, so distance and over-limit count are both zero.
		assertEquals("Пробег 0.0 км · превышений 0", Home.status.getText().toString());
	}
}
