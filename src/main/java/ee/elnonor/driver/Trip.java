package ee.elnonor.driver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import java.util.ArrayDeque;

class Trip extends Service {
	static Trip current;
	static boolean active() { return current != null && current.driving; }
	SharedPreferences p; Roads roads; Location prev; final ArrayDeque<Location> history = new ArrayDeque<>(); long lastFix;
	boolean snapped; static class Point { double lon, lat; int limit; } final Point snap = new Point();
	Home.State s = new Home.State(); boolean driving; Motion motion;
	View panel, menu, pending; WindowManager.LayoutParams lp; String orientation = "H"; int height;
	long now() { return android.os.SystemClock.elapsedRealtime(); }
	int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
	int maxPanel() { return 0; }
	void position() {}
	void updateWindows() {}
	void remember() {}
	void editPosition(boolean lock) {}
	void toggle() {}
	void hidePending() {}
	void render() {}
	void beginFromFloat() { begin(); }
	final android.location.LocationListener gps = this::fix;
	void begin() { driving = true; Home.refresh(this, s);
		try { getSystemService(android.location.LocationManager.class).requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000, 0, gps); }
		catch (SecurityException e) { Account.toast(this, "Нет доступа к геопозиции"); } }
	void fix(Location l) { prev = l; lastFix = now(); history.add(l); while (history.size() > 30) history.removeFirst(); }
	void endDrive() {
		driving = false; getSystemService(android.location.LocationManager.class).removeUpdates(gps); p.edit().putLong("distance", s.metres1000).putInt("count", s.count).apply();
		Home.refresh(this, s); stopSelf();
	}
	@Override public void onCreate() { super.onCreate(); current = this; p = getSharedPreferences("limit", MODE_PRIVATE); s = Home.load(this); }
	@Override public int onStartCommand(Intent i, int flags, int id) { if (i != null && "begin".equals(i.getAction())) begin(); return START_NOT_STICKY; }
	@Override public void onDestroy() { if (current == this) current = null; super.onDestroy(); }
	static void syncFloat(Context c) {}
	static class Boot extends android.content.BroadcastReceiver { public void onReceive(Context c, Intent i) {} }
	public IBinder onBind(Intent i) { return null; }
}
