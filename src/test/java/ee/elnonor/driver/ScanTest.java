/*
 * Robolectric tests of the screen-capture frame: moving and resizing it by drag, locking it so
 * touches pass through, saving its bounds, refused capture consent, and how transparency changes
 * its fill. Trip.current and Scan.live are static, so @After destroys both so that no drive or
 * frame carries into the next test.
 */
package ee.elnonor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	@After public void end() { if (Trip.current != null) Trip.current.onDestroy(); if (Scan.live != null) Scan.live.onDestroy(); }

	/**
	 * Sends down, move and up at 0, 9 and 20 ms, so the shift dx, dy reaches the frame as one
	 * gesture.
	 */
	static void drag(Scan s, float x, float y, float dx, float dy) {
		s.frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		s.frame.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		s.frame.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	@Test public void frameIsMovedSizedLockedAndSaved() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Without a drive, action 22 only shows a toast that a drive is needed.
		main.act(22); shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Нужна поездка: нажмите «Наблюдение»", ShadowToast.getTextOfLatestToast());
		Trip t = TripTest.begin(); main.act(22);
		assertNotNull(OptionsTest.find(t.menu, "РАМКА  ·  не настроена"));
		Scan s = Robolectric.buildService(Scan.class, new Intent("edit")).create().startCommand(0, 1).get();
		int x = s.lp.x, y = s.lp.y, w = s.lp.width;
		// A drag that starts at (10,10) moves the frame by 30, 40; one that starts 5 px inside the
		// bottom-right corner widens it by 20 instead.
		drag(s, 10, 10, 30, 40);
		drag(s, s.lp.width - 5, s.lp.height - 5, 20, 0);
		s.lock(true);
		// Locking stores the bounds as "x,y,width,height" in the drive's preferences.
		assertEquals((x + 30) + "," + (y + 40) + "," + (w + 20) + "," + s.lp.height, t.p.getString("frame", ""));
		drag(s, 10, 10, 30, 40);
		assertEquals(x + 30, s.lp.x); // locked: touches go through
		assertTrue(Scan.saved(t));
	}

	@Test public void refusedConsentLeavesNoFrameAndSaysSo() throws Exception {
		Trip t = TripTest.begin(); t.p.edit().putString("frame", "10,10,200,120").commit(); t.showPending();
		CaptureConsent.request(t);
		Activity consent = Robolectric.buildActivity(CaptureConsent.class, shadowOf(t).getNextStartedActivity()).setup().get();
		// The consent activity gets RESULT_CANCELED for the capture request it started.
		shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// After the refusal no frame is pending and no Scan service is running.
		assertNull(t.pending); assertNull(Scan.live);
		assertEquals("Захват экрана не разрешён · рамка не показана", ShadowToast.getTextOfLatestToast());
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE) @Test public void transparencyChangesTheFill() {
		Main main = Robolectric.buildActivity(Main.class).setup().get(); Scan.Outline o = new Scan.Outline(main); o.layout(0, 0, 100, 60);
		Bitmap shot = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		// ">>> 24" keeps the alpha byte of the ARGB pixel; at transparency 0 the centre is half
		// opaque, 128.
		main.p.edit().putInt("transparency", 0).commit(); o.draw(new Canvas(shot)); int solid = shot.getPixel(50, 30) >>> 24;
		// eraseColor(0) clears the bitmap first, so the second reading shows only the new fill,
		// which is fully clear at transparency 100.
		shot.eraseColor(0); main.p.edit().putInt("transparency", 100).commit(); o.draw(new Canvas(shot));
		assertEquals(128, solid); assertEquals(0, shot.getPixel(50, 30) >>> 24);
	}
}
