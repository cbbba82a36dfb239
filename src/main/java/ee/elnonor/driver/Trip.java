/*
 * Runs as the service for one drive. begin requests a GPS fix every second, and each fix adds
 * distance, feeds Obd, and snaps to the nearest road segment from the road base loaded in
 * onCreate. The fix then takes the limit for the car's heading, counts and records overspeed
 * episodes, and appends a track line. The floating widget is a TextView overlay that tick redraws
 * every 500 ms; it can be dragged while unlocked, and its size and position are kept per
 * orientation. current exposes the running instance to the other screens. A boot intent turns the
 * overlay on, starts a drive and may put up the saved capture frame.
 */
package ee.elnonor.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The drive: a foreground service taking GPS fixes, snapping them to the road base, counting overspeed; and the floating widget. */
public class Trip extends Service {
	/**
	 * current is set in onCreate and cleared in onDestroy only if it still points at this
	 * instance.
	 */
	static Trip current;
	static boolean active() { return current != null && current.driving; }
	/**
	 * history holds the last 30 fixes. lastFix is in elapsed-realtime ms.
	 */
	SharedPreferences p; Roads roads; Location prev; final List<Location> history = new ArrayList<>(); long lastFix;
	/**
	 * moving starts true, so the widget opens at the high alpha.
	 */
	boolean snapped, driving, over, moving = true; final Snap snap = new Snap();
	static class Snap { double lon, lat; int limit; double[] ends; /* the snapped segment: lat, lon, lat, lon */ }
	/**
	 * speed stays -1 until the first fix and shows as "—".
	 */
	Home.State s = new Home.State(); Motion motion; int speed = -1; long overSince, slowSince; File track;
	View panel, menu, pending; WindowManager.LayoutParams lp; String orientation = "H"; int height; float downX, downY; int fromX, fromY;
	final Handler ui = new Handler(Looper.getMainLooper());
	final LocationListener gps = this::fix;
	/**
	 * relock locks the widget once the 30 s edit time runs out. tick posts itself again only while
	 * panel exists, so hidePanel stops it by setting panel to null.
	 */
	final Runnable relock = () -> editPosition(false), tick = new Runnable() { public void run() { render(); if (panel != null) ui.postDelayed(this, 500); } };

	/* The accelerometer bias measured by Main.calibrate while parked. */
	static class Motion { final SharedPreferences p; float[] bias;
		/**
		 * Each axis defaults to 0 when no calibration is stored.
		 */
		Motion(SharedPreferences p) { this.p = p; bias = new float[] {p.getFloat("biasX", 0), p.getFloat("biasY", 0), p.getFloat("biasZ", 0)}; }
		void clearBias() { bias = new float[3]; p.edit().remove("biasX").remove("biasY").remove("biasZ").apply(); } }

	/* The snapped road's limit for the way the car goes, 0 when none counts (off the road, unknown 0, no travel 255). */
	int limit() { return snapped && snap.limit > 0 && snap.limit < 255 ? snap.limit : 0; }
	long now() { return android.os.SystemClock.elapsedRealtime(); }
	int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
	WindowManager wm() { return getSystemService(WindowManager.class); }

	void beginFromFloat() { begin(); }
	/**
	 * The driving guard makes repeated begin intents harmless, so a drive never opens a second
	 * track. The track is named by its start time in ms, which Tracks sorts and UndoControl.date
	 * shows.
	 */
	void begin() { if (driving) return; driving = true; motion = new Motion(p);
		NotificationManager nm = getSystemService(NotificationManager.class); nm.createNotificationChannel(new NotificationChannel("trip", "Поездка", NotificationManager.IMPORTANCE_LOW));
		track = new File(new File(getFilesDir(), "tracks"), System.currentTimeMillis() + ".txt"); track.getParentFile().mkdirs();
		// Fixes come at most once per 1000 ms, with no minimum distance.
		try { startForeground(1, new Notification.Builder(this, "trip").setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("LIMIT · поездка идёт").build()); // a location service: refused without the permission
			getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gps); }
		catch (SecurityException e) { Account.toast(this, "Нет доступа к геопозиции"); }
		Journal.log("Поездка начата"); Home.refresh(this, s); syncFloat(this); Main.settings(); }
	void endDrive() {
		// The total distance and episode count go to prefs when the drive ends.
		driving = false; over = false; getSystemService(LocationManager.class).removeUpdates(gps); p.edit().putLong("distance", s.millimetres).putInt("count", s.count).apply();
		// stopSelf leads to onDestroy, which finds driving false and does not call endDrive again.
		Journal.log("Поездка завершена"); Home.refresh(this, s); syncFloat(this); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
	}

	/* One GPS fix: distance, snapping, overspeed (counted once an episode), the track line. */
	void fix(Location l) {
		// Distance is added in millimetres, rounded per fix: 12.3456 m adds 12346.
		if (prev != null) s.millimetres += Math.round(prev.distanceTo(l) * 1000);
		// Obd is fed before prev moves on, so it sees both this fix and the one before.
		Obd.engine.feed(p, l, prev);
		prev = l; lastFix = now(); history.add(l); if (history.size() > 30) history.remove(0);
		// snap must run before limit(), which reads snapped and snap.limit.
		snap(l); speed = Bus.speed(p, l); int limit = limit();
		// gap is the tolerance: limit 50 with gap 10 makes 61 km/h fast and 60 not.
		boolean fast = limit > 0 && speed > limit + p.getInt("gap", 10);
		// Counting, logging, the tone and the record happen only when fast turns from false to
		// true, once per episode.
		if (fast && !over) { overSince = now(); s.count++; Journal.log("Превышение " + speed + " км/ч при ограничении " + limit);
			// The tone plays at volume 80 of 100 on the alarm stream for 300 ms.
			if (p.getBoolean("sound", false)) { ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 80); tone.startTone(ToneGenerator.TONE_PROP_BEEP, 300); ui.postDelayed(tone::release, 400); } // each tone holds an audio track until released
			Sense.record(this, System.currentTimeMillis(), limit, speed, snap.ends); }
		over = fast;
		// The over column of 1 starts or continues a span in Route. This line uses wall-clock ms,
		// while lastFix uses elapsed realtime.
		if (track != null) try (FileWriter w = new FileWriter(track, true)) { w.write(System.currentTimeMillis() + ";" + l.getLongitude() + ";" + l.getLatitude() + ";" + (over ? 1 : 0) + "\n"); }
		catch (IOException e) { Journal.log("Трек не записан: " + e.getMessage()); }
		Home.refresh(this, s); render();
	}

	/* The nearest road point within the fix's accuracy held to 5–40 m, and the limit for the way the car goes. */
	void snap(final Location l) {
		// snapped is reset first, so with snapping off or no road base a fix carries no limit.
		snapped = false; if (!p.getBoolean("snap", true) || roads == null) return;
		// kx and ky convert degrees to metres at the fix's latitude, with the fix as origin.
		final double lat = l.getLatitude(), lon = l.getLongitude(), kx = 111320 * Math.cos(Math.toRadians(lat)), ky = 111320;
		// The search radius is the accuracy held to 5 to 40 m: accuracy 3 gives 5, 25 gives 25 and
		// 60 gives 40. best[0] shrinks as closer segments are found.
		final double[] best = {Math.max(5, Math.min(40, l.getAccuracy()))}; final long[] way = new long[2];
		// Tiles are 0.01°, and the 3 × 3 block around the fix's tile is searched.
		int xt = (int) Math.floor(lon * 100), yt = (int) Math.floor(lat * 100);
		Section.segments(roads, xt - 1, xt + 1, yt - 1, yt + 1, (a, b, forward, back) -> {
			double ax = (Section.lon(a) - lon) * kx, ay = (Section.lat(a) - lat) * ky, dx = (Section.lon(b) - lon) * kx - ax, dy = (Section.lat(b) - lat) * ky - ay;
			// t is the projection of the fix onto a→b, held to [0, 1] so the nearest point stays
			// on the segment. A segment of zero length uses end a.
			double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy))), x = ax + t * dx, y = ay + t * dy;
			// A segment only counts when nearer than or equal to the best so far; on a tie the
			// later one replaces it.
			if (Math.hypot(x, y) > best[0]) return;
			best[0] = Math.hypot(x, y); snapped = true; snap.lon = lon + x / kx; snap.lat = lat + y / ky;
			snap.ends = new double[] {Section.lat(a), Section.lon(a), Section.lat(b), Section.lon(b)};
			// atan2(dx, dy) is the compass angle of a→b, with x east and y north. The car is ahead
			// when its bearing is within 90° of it: a segment pointing north with bearing 10°
			// takes the forward byte, bearing 190° the back byte. Without a bearing, forward is
			// assumed.
			boolean ahead = !l.hasBearing() || Math.cos(Math.toRadians(l.getBearing()) - Math.atan2(dx, dy)) >= 0; way[0] = ahead ? a : b; way[1] = ahead ? b : a;
			snap.limit = ahead ? forward : back; });
		// A local section mark can override the road base limit.
		if (snapped) snap.limit = section(way[0], way[1], snap.limit);
	}
	/* A section «В LIMIT» or queued for OSM (state 1, 2) whose path holds the segment driven from a to b, the way its dir allows, sets the limit to its speed. */
	int section(long a, long b, int limit) {
		// indexOf finds the first occurrence. Marks without a section get i = -1 and are passed
		// over.
		for (Mark m : LocalData.marks(this)) { int i = m.section == null ? -1 : m.section.pts.indexOf(a), j = i < 0 ? -1 : m.section.pts.indexOf(b);
			// The two points must be adjacent in the section, and the mark's state must be 1 or 2.
			// Going i<j means A→B, which dir 2 forbids, and going back is forbidden by dir 1. The
			// label must read like "60 км/ч", which gives 60. The first matching mark wins.
			if ((m.state == 1 || m.state == 2) && j >= 0 && Math.abs(i - j) == 1 && m.section.dir != (i < j ? 2 : 1) && m.label.matches("\\d+ км/ч")) return Integer.parseInt(m.label.split(" ")[0]); }
		return limit;
	}

	/* The widget shows while a drive goes on and Main is in the background (pref overlay) or a host asks for it. */
	static void syncFloat(Context c) { Trip t = current; if (t == null) return;
		// All three are needed: a drive going on, the overlay pref or forceFloat, and the overlay
		// permission.
		boolean show = t.driving && (t.p.getBoolean("overlay", false) || RemoteWindow.forceFloat) && Settings.canDrawOverlays(t);
		if (show && t.panel == null) t.showPanel();
		else if (!show && t.panel != null) t.hidePanel();
	}
	/**
	 * An open menu is closed first through toggle.
	 */
	void hidePanel() { if (menu != null) toggle(); if (panel != null) { wm().removeView(panel); panel = null; } }
	void showPanel() {
		// The orientation letter prefixes the stored keys, as in "Hx" or "Vw". The screen height
		// is kept for position to clamp against.
		DisplayMetrics dm = getResources().getDisplayMetrics(); orientation = dm.widthPixels > dm.heightPixels ? "H" : "V"; height = dm.heightPixels;
		// The default size is 180 × 96 dp.
		lp = new WindowManager.LayoutParams(p.getInt(orientation + "w", dp(180)), p.getInt(orientation + "h", dp(96)), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP | Gravity.START; lp.x = p.getInt(orientation + "x", dp(8)); lp.y = p.getInt(orientation + "y", dp(80));
		TextView v = new TextView(this); v.setGravity(Gravity.CENTER); v.setTextSize(18); v.setOnTouchListener(this::touch); panel = v;
		// position clamps the layout before the window is added, and the first tick starts the 500
		// ms redraws.
		position(); wm().addView(panel, lp); ui.post(tick);
	}
	/* A tap opens the menu; unlocked, a finger drags the widget. */
	boolean touch(View v, MotionEvent e) {
		// The lock pref is read on each event, so editPosition takes effect at once.
		boolean locked = p.getBoolean("lock", true);
		if (e.getAction() == MotionEvent.ACTION_DOWN) { downX = e.getRawX(); downY = e.getRawY(); fromX = lp.x; fromY = lp.y; }
		else if (e.getAction() == MotionEvent.ACTION_MOVE && !locked) { lp.x = fromX + Math.round(e.getRawX() - downX); lp.y = fromY + Math.round(e.getRawY() - downY); position(); updateWindows(); }
		else if (e.getAction() == MotionEvent.ACTION_UP) { if (Math.hypot(e.getRawX() - downX, e.getRawY() - downY) < dp(8)) toggle(); else if (!locked) remember(); }
		return true;
	}
	int maxPanel() { return getResources().getDisplayMetrics().widthPixels; }
	void position() { DisplayMetrics dm = getResources().getDisplayMetrics();
		lp.width = Math.min(lp.width, maxPanel()); lp.height = Math.min(lp.height, height);
		// The size is held to the screen width and the stored height, and the position to the
		// screen: width 1080, lp.width 360 and x 900 give x = 720.
		lp.x = Math.max(0, Math.min(dm.widthPixels - lp.width, lp.x)); lp.y = Math.max(0, Math.min(dm.heightPixels - lp.height, lp.y)); }
	void updateWindows() { if (panel != null && panel.isAttachedToWindow()) wm().updateViewLayout(panel, lp); }
	void remember() { if (lp != null) p.edit().putInt(orientation + "w", lp.width).putInt(orientation + "h", lp.height).putInt(orientation + "x", lp.x).putInt(orientation + "y", lp.y).apply(); }
	/* lock true: unlock for 30 s so the widget can be dragged; false: lock it where it is now. */
	void editPosition(boolean lock) { ui.removeCallbacks(relock);
		if (lock) { p.edit().putBoolean("lock", false).apply(); ui.postDelayed(relock, 30000); Account.toast(this, "Перетащите виджет · 30 с"); }
		else { p.edit().putBoolean("lock", true).apply(); remember(); } }
	void toggle() {
		if (menu != null) { wm().removeView(menu); menu = null; return; }
		menu = Options.create(this, this);
		// Flags of 0 make this full-screen menu focusable and touchable, unlike the widget.
		wm().addView(menu, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.OPAQUE));
	}
	/* The saved frame, shown while the capture consent is awaited. */
	void showPending() { if (pending != null || !Scan.saved(this)) return; pending = new Scan.Outline(this); wm().addView(pending, Scan.place(this)); }
	void hidePending() { if (pending != null) { wm().removeView(pending); pending = null; } }
	/* Speed, limit and distance; blinks red after warn seconds over; alpha high while moving, low once parked for delay seconds. */
	void render() { if (panel == null) return; TextView t = (TextView) panel; boolean day = p.getBoolean("day", false);
		// In landscape the three values share one line; in portrait each takes its own line.
		String lim = limit() > 0 ? limit() + "" : "?", gap = "H".equals(orientation) ? "  ·  " : "\n";
		t.setText((speed < 0 ? "—" : speed + "") + " км/ч" + gap + "лимит " + lim + gap + String.format(java.util.Locale.ROOT, "%.1f км", s.millimetres / 1e6));
		// After warn seconds over the limit, the widget turns red on every other 500 ms step,
		// matching tick: with warn 10 it blinks from the tenth second.
		boolean blink = over && now() - overSince >= p.getInt("warn", 10) * 1000L && now() / 500 % 2 == 0;
		t.setBackgroundColor(blink ? 0xFFE53935 : day ? 0xFFF4F6F8 : 0xFF19212C); t.setTextColor(blink || !day ? 0xFFFFFFFF : 0xFF121925);
		int threshold = p.getInt("threshold", 20);
		// Hysteresis: the car counts as moving at or above threshold, and as parked only after
		// staying below threshold - band for delay seconds. Between the two the state is kept:
		// threshold 20 and band 10 with 25 km/h mean moving, 15 keeps the state, and 8 for 10 s
		// means parked.
		if (speed >= threshold) { moving = true; slowSince = 0; }
		else if (speed < threshold - p.getInt("band", 10)) { if (slowSince == 0) slowSince = now(); if (now() - slowSince >= p.getInt("delay", 10) * 1000L) moving = false; }
		// The pref values are percentages: 90 gives alpha 0.9.
		lp.alpha = (moving ? p.getInt("high", 90) : p.getInt("low", 15)) / 100f; updateWindows();
	}

	/**
	 * The state and the road base are loaded once per service instance.
	 */
	@Override public void onCreate() { super.onCreate(); current = this; Journal.app = getApplicationContext(); p = getSharedPreferences("limit", MODE_PRIVATE); s = Home.load(this); roads = MapUpdate.local(this); }
	@Override public int onStartCommand(Intent i, int flags, int id) {
		// A boot intent switches the overlay pref on and leaves it on.
		if (i != null && "boot".equals(i.getAction())) p.edit().putBoolean("overlay", true).apply();
		if (i != null && ("begin".equals(i.getAction()) || "boot".equals(i.getAction()))) begin();
		// With frameBoot on by default and a saved frame, the outline shows while capture consent
		// is requested.
		if (i != null && "boot".equals(i.getAction()) && p.getBoolean("frameBoot", true) && Scan.saved(this)) { showPending(); CaptureConsent.request(this); }
		return START_NOT_STICKY; }
	/**
	 * The drive is ended first, then the pending frame and the widget are removed.
	 */
	@Override public void onDestroy() { if (driving) endDrive(); hidePending(); hidePanel();
		if (current == this) { current = null; Main.settings(); } super.onDestroy(); }
	/* After a reboot, with pref boot on, the drive starts again and the widget shows. */
	public static class Boot extends android.content.BroadcastReceiver { public void onReceive(Context c, Intent i) {
		// Only with pref boot on. startForegroundService expects the service to call
		// startForeground soon, which begin does for the "boot" action.
		if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction()) && c.getSharedPreferences("limit", MODE_PRIVATE).getBoolean("boot", false))
			c.startForegroundService(new Intent(c, Trip.class).setAction("boot")); } }
	public IBinder onBind(Intent i) { return null; }
}
