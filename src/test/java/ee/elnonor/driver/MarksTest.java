/*
 * Tests of marks: quick marks with delete and undo, review moving a mark's state, the copy vault,
 * quick-bar settings, badge colours, and the map header's limit.
 */
package ee.elnonor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarksTest {
	static Main main() { return Robolectric.buildActivity(Main.class).setup().get(); }
	static Trip drive(double lat, double lon) {
		// Marks where the trip has a fix: driving is set and one fix is given, 5 m accurate, 10
		// m/s, bearing 90.
		Trip t = Robolectric.buildService(Trip.class).create().get(); t.driving = true;
		Location l = new Location("gps"); l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(5); l.setSpeed(10); l.setBearing(90); t.fix(l);
		return t;
	}
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	@Test public void quickMarkIsDeletedAndUndone() {
		// Before any change there are no copies, so the first tap only toasts.
		Main m = main(); View undo = new UndoControl.Key(m);
		undo.performClick(); idle();
		assertEquals("Отменять нечего: копий нет", ShadowToast.getTextOfLatestToast());
		drive(59.437, 24.75);
		OptionsTest.find(new QuickBar(m), "50 км/ч").performClick();
		Mark k = LocalData.marks(m).get(0);
		// The mark takes its direction from the bearing 90 of the fix.
		assertEquals("50 км/ч", k.label); assertEquals(90, k.dir); assertEquals(59.437, k.lat, 1e-9);
		assertTrue(Drafts.change(m, k.raw, null, true));
		assertTrue(LocalData.marks(m).isEmpty());
		// Undo brings back the exact raw line that was deleted.
		undo.performClick(); idle();
		assertEquals(k.raw, LocalData.marks(m).get(0).raw);
		// A raw line matching no mark gives false.
		assertFalse(Drafts.change(m, "1;0;0;-1;gone;-1", null, true));
	}

	@Test public void reviewMovesStateOnThenDeletes() {
		Main m = main(); drive(59.437, 24.75);
		Drafts.add(m, 59.438, 24.75, -1, "Выбоина", -1);
		Drafts.review(m, LocalData.marks(m).get(0));
		// Each review step is taken from the latest dialog, found by its button text.
		OptionsTest.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "→ В LIMIT").performClick(); idle();
		Mark k = LocalData.marks(m).get(0);
		assertEquals(1, k.state); assertEquals("Выбоина", k.label);
		long at = Drafts.file(m).lastModified(); Drafts.review(m, k);
		OptionsTest.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "→ Очередь OSM").performClick(); idle();
		Drafts.file(m).setLastModified(at); // the same length, written within one tick of the file clock
		Drafts.review(m, LocalData.marks(m).get(0));
		OptionsTest.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "Удалить").performClick(); idle();
		assertTrue(LocalData.marks(m).isEmpty());
	}

	@Test public void vaultKeepsTenAndRestoresAnOlderCopy() throws Exception {
		Main m = main(); drive(59.437, 24.75);
		// Twelve changes but only ten copies survive the trim.
		for (int i = 0; i < 12; i++) Drafts.add(m, 59.437, 24.75, -1, "Светофор", -1);
		String[] kept = UndoControl.kept(m);
		assertEquals(10, kept.length);
		// autoBackup18 always names the newest copy.
		assertEquals(kept[0], m.p.getString("autoBackup18", ""));
		Vault.dialog(m, 0);
		// Item 9 is the oldest of the ten. Each copy is taken before its add, so copies 3 to 12
		// hold 2 to 11 marks, and this one restores 2.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(9); idle();
		assertEquals(2, LocalData.marks(m).size());
		// Restoring from the vault keeps the copy, so there are still ten.
		assertEquals(10, UndoControl.kept(m).length);
		assertEquals("Копия не найдена", UndoControl.move(m, "1", true, false));
	}

	@Test public void quickBarFollowsItsSettings() {
		Main m = main();
		// The options view writes the quick-bar settings that each new QuickBar reads.
		View options = Options.create(m, null);
		((CheckBox) OptionsTest.find(options, "120 км/ч")).setChecked(true);
		assertNotNull(OptionsTest.find(new QuickBar(m), "120 км/ч"));
		((CheckBox) OptionsTest.find(options, "Панель быстрых меток")).setChecked(false);
		// With the bar off, its button choices are disabled and a new bar is GONE.
		assertFalse(OptionsTest.find(options, "Кнопки панели").isEnabled());
		assertEquals(View.GONE, new QuickBar(m).getVisibility());
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE) @Test public void objectBadgesDrawTheirOwnSymbol() throws Exception {
		Main m = main(); Atlas a = new Atlas(m); Bitmap shot = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		// The badge is drawn at the centre pixel, whose colour differs by the mark's object type.
		Canvas c = new Canvas(shot); c.translate(30, 30); a.badge(c, new Mark("1;59.4;24.7;-1;Светофор;-1"));
		assertEquals(0xFF2E7D32, shot.getPixel(30, 30));
		a.badge(c, new Mark("1;59.4;24.7;-1;Выбоина;-1"));
		assertEquals(0xFF6D4C41, shot.getPixel(30, 30));
	}

	@Test public void headerShowsTheSnappedLimit() {
		// With snapped set, the header shows the snap's limit; without it, the header shows
		// off-road.
		Main m = main(); Trip t = drive(59.437, 24.75); t.snapped = true; t.snap.limit = 30;
		MapHeader h = new MapHeader(m); h.show();
		assertTrue(h.getText().toString().endsWith("лимит 30 км/ч"));
		t.snapped = false; h.show();
		assertTrue(h.getText().toString().endsWith("вне дороги"));
	}
}
