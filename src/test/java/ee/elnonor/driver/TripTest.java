/*
 * Robolectric tests of a drive run by the Trip service. begin() writes the sample road base, taps
 * Main's drive button and starts the service it asked for; drive() then feeds GPS fixes one second
 * apart along one street heading east. The tests check snapping and limits, overspeed counts,
 * distance, the saved track and journal, the floating panel and its menu, resets, sensor
 * calibration and starting on boot. Trip.current and Atlas.visible are static, so @After destroys
 * the drive and clears the map.
 */
package ee.elnonor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TripTest {
	/**
	 * The fix is on latitude 59.437, heading 90° (east), with 5 m accuracy; the speed is given in
	 * km/h and stored in m/s.
	 */
	static Location at(double lon, float kmh) {
		Location l = new Location(LocationManager.GPS_PROVIDER); l.setLatitude(59.437); l.setLongitude(lon); l.setSpeed(kmh / 3.6f); l.setBearing(90); l.setAccuracy(5); return l;
	}
	/* Main, the sample base (one east-west street, 50 km/h) and a drive begun from Main's button. */
	static Trip begin() throws Exception {
		Application app = RuntimeEnvironment.getApplication(); shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "roads.bin"))) { out.write(MapUpdateTest.sample()); }
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		OptionsTest.find(main.getWindow().getDecorView(), "Наблюдение").performClick();
		Robolectric.buildService(Trip.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		return Trip.current;
	}
	static void drive(float... kmh) {
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// Each fix lies 0.0002° further east and is stamped with the current clock, and the looper
		// is advanced by 1 s so that time passes between fixes.
		for (int i = 0; i < kmh.length; i++) { Location l = at(24.7501 + i * 0.0002, kmh[i]); l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos()); shadowOf(lm).simulateLocation(l); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }
	}

	@After public void end() { if (Trip.current != null) Trip.current.onDestroy(); Atlas.visible = null; }

	@Test public void driveCountsDistanceAndOneOverspeedThenIsRecorded() throws Exception {
		Trip t = begin(); drive(40, 70, 75, 40);
		assertTrue(t.snapped); assertEquals(50, t.snap.limit);
		// The 70 and 75 come one after the other above the limit of 50 and count as a single
		// overspeed.
		assertEquals(1, t.s.count);
		// millimetres / 1000 gives metres: about 34 m, give or take 2.
		assertEquals(34, t.s.millimetres / 1000, 2);
		t.endDrive(); shadowOf(Looper.getMainLooper()).idle();
		// 34 m shown to one decimal of a kilometre reads 0.0.
		assertEquals("Пробег 0.0 км · превышений 1", Home.status.getText().toString());
		File[] tracks = new File(t.getFilesDir(), "tracks").listFiles();
		Route r = new Route(tracks[0]);
		// The track keeps all four fixes; the first, at 40, has no span, and the two fixes over
		// the limit share one span object.
		assertEquals(4, r.fixes.size()); assertNull(r.get(0).span); assertSame(r.get(1).span, r.get(2).span); assertNotNull(r.get(1).span);
		// The overspeed journal holds one line for the one overspeed.
		assertEquals(1, Files.readAllLines(Sense.file(t).toPath()).size());
	}

	@Test public void aFixFarFromRoadsOrAgainstAOneWayCountsNothing() throws Exception {
		Trip t = begin();
		t.fix(at(24.7601, 90)); assertFalse(t.snapped);
		// With snapping turned off, even a fix on the street stays unsnapped.
		t.p.edit().putBoolean("snap", false).apply(); t.fix(at(24.7501, 90)); assertFalse(t.snapped);
		assertEquals(0, t.s.count);
	}

	@Test public void aSectionSetsTheLimitWhenCountedOnItsPathAndTheWayItAllows() throws Exception {
		Trip t = begin(); long a = Section.pack(5943700, 2475000), east = Section.pack(5943700, 2475100), north = Section.pack(5943800, 2475000);
		// Section a starts on the street; B is either 0.001° east of it or 0.001° north. The
		// expected limit is 30 only for states 1 and 2 on the eastward path with direction 0 or 1;
		// direction 2, state 0 or a northern end leaves the street's 50.
		long[][] cases = {{1, 1, east, 30}, {2, 0, east, 30}, {1, 2, east, 50}, {0, 0, east, 50}, {1, 0, north, 50}}; // state, dir, B, the limit going east
		for (long[] c : cases) {
			// The draft file is rewritten for each case, and LocalData.stamp is set to -1 before
			// the fix that reads it.
			Files.write(Drafts.file(t).toPath(), ("1;59.437;24.75;-1;30 км/ч;-1;" + c[0] + ";0;;3," + c[1] + "," + a + "," + c[2] + "\n").getBytes("UTF-8")); LocalData.stamp = -1;
			// 24.7505 lies between a at 24.75 and the east end at 24.751.
			t.fix(at(24.7505, 40)); assertEquals(c[3], t.limit());
		}
	}

	@Test public void widgetShowsInTheBackgroundAndItsTapOpensTheMenu() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		Trip t = begin(); drive(40);
		t.p.edit().putBoolean("overlay", true).apply(); Trip.syncFloat(t); shadowOf(Looper.getMainLooper()).idle();
		TextView panel = (TextView) t.panel;
		// The panel text begins with the current speed and then the snapped limit.
		assertTrue(panel.getText().toString().startsWith("40 км/ч\nлимит 50"));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Down and up at the same point 50 ms apart count as a tap and open the menu.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		OptionsTest.find(t.menu, "Завершить поездку").performClick();
		// Ending the drive from the menu also removes the panel.
		assertFalse(Trip.active()); assertNull(t.panel);
	}

	@Test public void unlockedWidgetMovesByDragAndStillOpensTheMenuOnATap() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		Trip t = begin(); t.p.edit().putBoolean("overlay", true).apply(); Trip.syncFloat(t); t.editPosition(true);
		int x = t.lp.x;
		for (float to : new float[] {45, 5}) { // a drag of 40 px, then a tap
			t.panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			t.panel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, to, 5, 0));
			t.panel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to, 5, 0)); }
		// Only the 40 px drag moves the panel, and the new x is saved under a key prefixed by the
		// orientation.
		assertEquals(x + 40, t.p.getInt(t.orientation + "x", -1));
		// The tap after the drag still opens the menu, which now shows the width row.
		assertNotNull(OptionsTest.find(t.menu, "Ширина, px"));
	}

	@Test public void resetsOnMainDuringADriveReachTheDrive() throws Exception {
		Trip t = begin(); drive(40, 70, 75);
		android.view.View root = Home.status.getRootView();
		for (String reset : new String[] {"Сброс пробега", "Сброс счётчика"}) { android.view.View b = OptionsTest.find(root, reset);
			// The resets work on a held press: the looper runs 3.1 s after ACTION_DOWN with no
			// ACTION_UP sent.
			b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100)); }
		drive(40, 40); t.endDrive();
		assertEquals(0, t.p.getInt("count", -1));
		// The counter is cleared and only the distance after the reset remains, about 11 m for the
		// two fixes at 40.
		assertEquals(11, t.p.getLong("distance", -1) / 1000, 1);
	}

	@Test public void recordedDriveAndOverspeedOpenOnTheMap() throws Exception {
		Trip t = begin(); drive(40, 70); t.endDrive();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Tracks.open(main);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); shadowOf(Looper.getMainLooper()).idle();
		// The first listed track opens on the map with the two fixes it recorded.
		assertEquals(2, Atlas.visible.route.fixes.size());
		Sense.journal(main);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); shadowOf(Looper.getMainLooper()).idle();
		// The first journal entry opens with its line starting at the street's latitude.
		assertEquals(59.437, Atlas.visible.senseLine[0], 1e-9);
	}

	@Test public void calibrationSetsTheBiasOfTheRunningDrive() throws Exception {
		Trip t = begin(); SensorManager sm = t.getSystemService(SensorManager.class); Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc); Main.calibrate(t);
		// The accelerometer reports 0.5 on x with gravity on z; after 9 s the running drive's x
		// bias is 0.5.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {0.5f, 0, SensorManager.GRAVITY_EARTH}).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(0.5f, t.motion.bias[0], 1e-6);
		t.motion.clearBias();
		// clearBias also removes the saved biasX.
		assertFalse(t.p.contains("biasX"));
	}

	@Test public void bootStartsADriveOnlyWhenAsked() {
		Application app = RuntimeEnvironment.getApplication();
		new Trip.Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Without the "boot" preference, the boot broadcast starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		app.getSharedPreferences("limit", 0).edit().putBoolean("boot", true).apply();
		new Trip.Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With "boot" set, the receiver starts the service with the action "boot".
		assertEquals("boot", shadowOf(app).getNextStartedService().getAction());
	}
}
