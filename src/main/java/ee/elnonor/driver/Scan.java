/*
 * Runs as a service that owns one overlay rectangle. The intent "edit" shows it unlocked so a
 * finger drags or resizes it. "capture" goes foreground, obtains a media projection from the
 * passed result code and data, hides Trip's pending frame, and shows and locks the rectangle.
 * "center" re-centres a shown frame. Locking writes x,y,w,h to pref frame, which place reads back,
 * so the frame reappears where it was left. live points at the running instance so refreshOpacity
 * can redraw it.
 */
package ee.elnonor.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/** The frame on screen: an overlay rectangle moved and sized while unlocked (intent edit), centred (center), saved to pref frame; with capture consent it holds the projection. */
public class Scan extends Service {
	static Scan live;
	/**
	 * corner is decided on ACTION_DOWN and holds for the whole gesture. fromX..fromH store the
	 * layout at that moment.
	 */
	MediaProjection proj; boolean locked = true, showSaved; Outline frame; WindowManager.LayoutParams lp; float downX, downY; int fromX, fromY, fromW, fromH; boolean corner;

	/* The frame's look: a border (orange while it can be moved, with the resize corner) over a fill as opaque as transparency allows. */
	static class Outline extends View { boolean edit; final Paint pen = new Paint();
		Outline(Context c) { super(c); }
		@Override protected void onDraw(Canvas c) { int t = getContext().getSharedPreferences("limit", MODE_PRIVATE).getInt("transparency", 50), w = getWidth(), h = getHeight(), b = Math.round(3 * getResources().getDisplayMetrics().density);
			// The fill alpha is (100 - transparency) × 128 / 100, placed in the top byte over blue
			// 0x3ABAFF: transparency 50 gives alpha 64, 0 gives 128, and 100 leaves the fill
			// clear.
			pen.setStyle(Paint.Style.FILL); pen.setColor((100 - t) * 128 / 100 << 24 | 0x3ABAFF); c.drawRect(0, 0, w, h, pen);
			// The resize square is 8 border widths wide: at density 2 the border is 6 px and the
			// square 48 px.
			pen.setColor(edit ? 0xFFFFB841 : 0xFF3ABAFF); if (edit) c.drawRect(w - 8 * b, h - 8 * b, w, h, pen);
			// The stroke is inset by half its width so the whole border falls inside the view.
			pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(b); c.drawRect(b / 2f, b / 2f, w - b / 2f, h - b / 2f, pen); } }
	/**
	 * When locked, NOT_TOUCHABLE passes touches to the windows below. The frame is never
	 * focusable, so key input stays with other apps.
	 */
	static int flags(boolean locked) { return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | (locked ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0); }
	/**
	 * With a 1080 px wide screen and a 400 px frame, x is 340.
	 */
	static void centre(WindowManager.LayoutParams lp, DisplayMetrics dm) { lp.x = (dm.widthPixels - lp.width) / 2; lp.y = (dm.heightPixels - lp.height) / 2; }
	/* Where the saved frame stands (x,y,w,h in pref frame), or a frame in the middle of the screen. */
	static WindowManager.LayoutParams place(Context c) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics(); String[] f = c.getSharedPreferences("limit", MODE_PRIVATE).getString("frame", "").split(",");
		// The default size is 200 × 120 dp, placed at the centre of the screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(Math.round(200 * dm.density), Math.round(120 * dm.density), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			flags(true), PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP | Gravity.START; centre(lp, dm);
		// Only a value with exactly four fields replaces the centred default. A missing pref
		// splits into one field and keeps the default.
		if (f.length == 4) { lp.x = Integer.parseInt(f[0]); lp.y = Integer.parseInt(f[1]); lp.width = Integer.parseInt(f[2]); lp.height = Integer.parseInt(f[3]); }
		return lp;
	}
	static boolean saved(Context c) { return c.getSharedPreferences("limit", MODE_PRIVATE).contains("frame"); }
	static void refreshOpacity() { if (live != null && live.frame != null) live.frame.invalidate(); if (Trip.current != null && Trip.current.pending != null) Trip.current.pending.invalidate(); }
	WindowManager wm() { return getSystemService(WindowManager.class); }

	/**
	 * live is set on every start command. A null intent, as after a restart by the system, counts
	 * as no action.
	 */
	@Override public int onStartCommand(Intent i, int flags, int id) { live = this; String a = i == null ? "" : i.getAction();
		if ("capture".equals(a)) {
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("scan", "Рамка", NotificationManager.IMPORTANCE_LOW));
			// The platform only hands a media projection to a service already in the foreground,
			// so startForeground must come before getMediaProjection.
			startForeground(2, new Notification.Builder(this, "scan").setSmallIcon(android.R.drawable.ic_menu_crop).setContentTitle("LIMIT · захват рамки").build()); // the type comes from the manifest
			proj = getSystemService(MediaProjectionManager.class).getMediaProjection(i.getIntExtra("code", 0), (Intent) i.getParcelableExtra("data"));
			// show does nothing when the frame is already up. lock(true) saves the position.
			if (Trip.current != null) Trip.current.hidePending(); show(); lock(true); }
		else if ("edit".equals(a)) { show(); lock(false); }
		else if ("center".equals(a) && frame != null) { centre(lp, getResources().getDisplayMetrics()); wm().updateViewLayout(frame, lp); }
		return START_NOT_STICKY; }
	/**
	 * Only one Outline is ever added, so repeated "edit" intents reuse it.
	 */
	void show() { if (frame != null) return; lp = place(this); frame = new Outline(this); frame.setOnTouchListener(this::touch); wm().addView(frame, lp); }
	/* Locked, touches go through it to the screen below; locking saves it. */
	void lock(boolean on) { locked = on; frame.edit = !on;
		// The new flags take effect only through updateViewLayout. invalidate redraws the colour
		// and the resize corner for the new edit state.
		lp.flags = flags(on); wm().updateViewLayout(frame, lp); frame.invalidate();
		if (on) save(); }
	void save() { getSharedPreferences("limit", MODE_PRIVATE).edit().putString("frame", lp.x + "," + lp.y + "," + lp.width + "," + lp.height).apply(); }
	/* Unlocked: a finger moves the frame, or sizes it from the bottom-right corner. */
	boolean touch(View v, MotionEvent e) { if (locked) return false; int min = Math.round(60 * getResources().getDisplayMetrics().density);
		if (e.getAction() == MotionEvent.ACTION_DOWN) { downX = e.getRawX(); downY = e.getRawY(); fromX = lp.x; fromY = lp.y; fromW = lp.width; fromH = lp.height;
			// The corner zone is half the minimum size from the bottom-right: at density 2 the
			// minimum is 120 px, so the last 60 px in x and y resize instead of move.
			corner = e.getX() > lp.width - min / 2 && e.getY() > lp.height - min / 2; }
		else if (e.getAction() == MotionEvent.ACTION_MOVE) { int dx = Math.round(e.getRawX() - downX), dy = Math.round(e.getRawY() - downY);
			// Deltas are taken from raw screen coordinates against the down position, so the frame
			// follows the finger without adding up errors. Width and height never drop below the
			// minimum.
			if (corner) { lp.width = Math.max(min, fromW + dx); lp.height = Math.max(min, fromH + dy); } else { lp.x = fromX + dx; lp.y = fromY + dy; }
			wm().updateViewLayout(frame, lp); }
		// When unlocked, every event is consumed so the gesture stays with the frame.
		return true; }
	/**
	 * Removes the overlay and stops the projection. live is cleared only if it still points here.
	 * With showSaved set, Trip's pending frame comes back.
	 */
	@Override public void onDestroy() { if (frame != null) wm().removeView(frame); if (proj != null) proj.stop(); if (live == this) live = null;
		if (showSaved && Trip.current != null) Trip.current.showPending(); super.onDestroy(); }
	public IBinder onBind(Intent i) { return null; }
}
