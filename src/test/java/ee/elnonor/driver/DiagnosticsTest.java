/*
 * Robolectric tests of the drive journal: filled while driving, saved through the document picker,
 * cleared, left unwritten when switched off, and trimmed past its size cap. They also cover the
 * diagnostics dialog and the permission request.
 */
package ee.elnonor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
	/**
	 * Ends a trip service a test left running so it cannot leak into the next test.
	 */
	@After public void end() { if (Trip.current != null) Trip.current.onDestroy(); }

	@Test public void drivingFillsTheJournalWhichIsSavedAndCleared() throws Exception {
		Trip t = TripTest.begin(); TripTest.drive(40, 70);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		String lines = new String(Files.readAllBytes(Journal.file(main).toPath()), "UTF-8");
		// Driving at 70 km/h where the limit is 50 must have logged one over-limit line.
		assertTrue(lines.contains(" · Превышение 70 км/ч при ограничении 50 · 70 км/ч\n"));
		Journal.pick(main);
		// Plays the system file picker: takes the create-document request, backs the chosen uri
		// with an in-memory stream and returns it as the result.
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent; Uri doc = Uri.parse("content://documents/limit-journal.txt");
		ByteArrayOutputStream saved = new ByteArrayOutputStream(); shadowOf(main.getContentResolver()).registerOutputStream(doc, saved);
		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(doc));
		assertEquals(lines, saved.toString("UTF-8"));
		Journal.clear(main); assertFalse(Journal.file(main).exists());
		// With journal272 set to false, logging writes no file at all.
		t.p.edit().putBoolean("journal272", false).commit(); Journal.log("не пишется"); assertFalse(Journal.file(main).exists());
	}

	@Test public void journalKeepsItsNewerHalfPastTwoMegabytes() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get(); File f = Journal.file(main);
		// Two bytes over the cap, so the next log must trim the file.
		Files.write(f.toPath(), new byte[(int) Journal.CAP + 2]);
		// Only about the newer half survives: under CAP/2, with 100 bytes of room for the new
		// line.
		Journal.log("после"); assertTrue(f.length() < Journal.CAP / 2 + 100);
	}

	@Test public void diagnosticsShowEachPartDuringADrive() throws Exception {
		TripTest.begin(); TripTest.drive(40);
		Main main = Robolectric.buildActivity(Main.class).setup().get(); Diagnostics.open(main);
		String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The three lines must appear in this order, with OBD failing because no adapter is
		// chosen.
		assertTrue(text.contains("✓ GPS: точка 1 с назад\n✓ База дорог\n✗ OBD: Адаптер не выбран"));
	}

	@Test public void permissionsAsksOnlyTheMissingOnes() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Fine location is already granted, so only notifications and Bluetooth connect are asked
		// for, in that order.
		main.act(11);
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
	}
}
