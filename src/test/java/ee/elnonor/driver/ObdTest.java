/*
 * Robolectric tests of the OBD link, the choice of speed source and the oil-change counter. All
 * tests share the "limit" preferences and the static Obd.engine, so @After removes the picked
 * device and sets the engine's speed, raw and rpm back to -1 before the next test. The adapter
 * test runs elm327.Elm327 on a thread over the shadow socket's streams and polls until an rpm
 * reading arrives. The other tests call Bus, Obd.feed and Oil directly with built GPS fixes and
 * clock readings.
 */
package ee.elnonor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObdTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences p = app.getSharedPreferences("limit", 0);

	/**
	 * Obd.engine is static, so a speed left over from one test would otherwise be read as a live
	 * value in the next; Obd.sync runs only after the device key is gone.
	 */
	@After public void end() { p.edit().remove("oilDevice").commit(); Obd.sync(app); Obd.engine.speed = Obd.engine.raw = Obd.engine.rpm = -1; }

	/**
	 * Speed is given in km/h and stored in m/s (60 / 3.6 ≈ 16.67), and the elapsed-realtime stamp
	 * is the given second in nanoseconds, so fixes for consecutive seconds can be fed as pairs.
	 */
	static Location gps(float kmh, long second) { Location l = new Location("gps"); l.setSpeed(kmh / 3.6f); l.setElapsedRealtimeNanos(second * 1000000000L); return l; }

	@Test public void pickedAdapterAnswersAndTheDriveTakesItsSpeed() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter a = app.getSystemService(BluetoothManager.class).getAdapter();
		BluetoothDevice d = a.getRemoteDevice("00:1D:A5:68:98:8B"); shadowOf(d).setName("OBDII"); shadowOf(a).setBondedDevices(Collections.singleton(d));
		BluetoothSocket s = d.createRfcommSocketToServiceRecord(Obd.SPP);
		// Elm327 reads what the app writes to the socket's output sink and answers through its
		// input feeder with 48 km/h and 2100 rpm.
		new Thread(new elm327.Elm327(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder(), 48, 2100)).start();
		p.edit().putBoolean("obdInfo", true).putInt("source", 1).commit();
		ObdPicker.open(Robolectric.buildActivity(Main.class).setup().get());
		// Item 0 is the single bonded device set up above.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		// The link runs on another thread, so the test waits at most 100 × 50 ms = 5 s for rpm to
		// become non-negative.
		for (int i = 0; i < 100 && Obd.engine.rpm < 0; i++) Thread.sleep(50);
		assertEquals("Адаптер 00:1D:A5:68:98:8B · подключён · 48 км/ч · 2100 об/мин", ObdPicker.summary(app));
		// With source 1 and a fresh reading, the adapter's 48 beats the GPS's 60.
		assertEquals(48, Bus.speed(p, gps(60, 1)));
	}

	@Test public void chosenSourceDecidesTheSpeedAndFallsBack() {
		// Source 2 only reports a message and falls back to GPS, so the next line gets the fix's
		// 60.
		assertEquals("Источник: CAN → GPS · чтения нет в этой версии, действует GPS", Bus.apply(p, 2));
		assertEquals(60, Bus.speed(p, gps(60, 1)));
		// The single value 12 sets both the car and the source, as the next line checks: source 1
		// and car 2.
		assertEquals("Модель: Ford · источник OBD → GPS", Bus.apply(p, 12));
		assertEquals(1, p.getInt("source", 0)); assertEquals(2, p.getInt("car", 0));
		// A reading 5 s old is too old to use, so the GPS's 60 wins; under source 4 the same old
		// reading gives -1 instead of a GPS fallback.
		Obd.engine.speed = 48; Obd.engine.last = SystemClock.elapsedRealtime() - 5000;
		assertEquals(60, Bus.speed(p, gps(60, 1)));
		Bus.apply(p, 4); assertEquals(-1, Bus.speed(p, gps(60, 1)));
		Obd.engine.last = SystemClock.elapsedRealtime(); assertEquals(48, Bus.speed(p, gps(60, 1)));
		assertEquals("Обучение по шинам: сначала выберите ABS", Bus.apply(p, 20));
	}

	@Test public void answersAreReadPastEchoAndNoData() {
		// The echoed command and the blank lines are skipped, and only the bytes after the
		// matching "41 0C" header are returned; as an rpm this is 0x1AF8 / 4 = 1726.
		assertArrayEquals(new int[] {0x1A, 0xF8}, Obd.bytes("010C\r41 0C 1A F8\r\r", "410C"));
		assertEquals(0, Obd.bytes("010D\rNO DATA\r\r", "410D").length);
	}

	@Test public void steadyKilometreAtFiftyCalibratesByGps() {
		Obd o = Obd.engine; o.p = p; o.device = "X"; o.raw = o.speed = 70; p.edit().putBoolean("gpsCal22", true).commit();
		// GPS reads 72 km/h against a raw OBD 70 for seconds 1 to 39, except for a 60 km/h fix at
		// second 20.
		for (int i = 1; i < 40; i++) { o.last = SystemClock.elapsedRealtime(); o.feed(p, gps(i == 20 ? 60 : 72, i), gps(72, i - 1)); }
		assertFalse(p.contains("gpsRatio22.X")); // the jump at second 20 started the stretch again
		for (int i = 40; i < 80; i++) { o.last = SystemClock.elapsedRealtime(); o.feed(p, gps(72, i), gps(72, i - 1)); }
		// Forty more steady seconds finish a stretch, and the stored ratio is GPS over OBD, 72 /
		// 70 ≈ 1.0286, keyed by the device name.
		assertEquals(72 / 70f, p.getFloat("gpsRatio22.X", 0), 1e-4);
		assertTrue(p.getBoolean("use281.X", false));
		// With raw at 60 and no drive feeding GPS, calibrate() returns a prompt instead of a
		// result.
		o.raw = 60; o.last = SystemClock.elapsedRealtime(); assertEquals("Нужна поездка: GPS от 20 км/ч", o.calibrate(app));
	}

	@Test public void oilDialogRefusesEmptyFieldsAndCountsDownByObd() {
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		Oil.configure(m); AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The first child of the custom view holds the fields: index 0 is the mileage and index 1
		// the interval.
		android.view.ViewGroup fields = (android.view.ViewGroup) ((android.view.ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) fields.getChildAt(0)).setText("120000"); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
		// Pressing OK with only the mileage filled is refused with a toast.
		assertEquals("Заполните пробег и интервал", ShadowToast.getTextOfLatestToast());
		((EditText) fields.getChildAt(1)).setText("600");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The next change falls at 120000 + 600.
		assertEquals("Следующая замена при 120600 км · осталось 600 км", Oil.status(m.p));
		m.p.edit().putBoolean("oilCalc", true).putBoolean("oilWarn", true).commit();
		// The 400 calls take 100 km off the remaining 600, so each counts as 0.25 km; with oilWarn
		// on, the new remainder is also shown as a toast.
		for (int i = 0; i < 400; i++) Oil.count(m, 90, 10); shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Следующая замена при 120600 км · осталось 500 км", Oil.status(m.p));
		assertEquals("До замены масла 500 км", ShadowToast.getTextOfLatestToast());
	}
}
