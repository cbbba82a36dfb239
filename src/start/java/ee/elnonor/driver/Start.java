/*
 * The start: boots Main in Robolectric as Android would and plays the host's part — grants the
 * permissions, runs the services and activities the app starts, taps the views named in -Dtaps
 * ("|" between names; "@x,y" touches that pixel) in the top window, feeds the GPS fixes of the -Dgps CSV once a drive is on,
 * pairs the ELM327 stand-in, prints the texts on the top window and writes target/screen.png.
 * The app's data (files and settings) lives on between starts in target/device, as on a phone.
 */
package ee.elnonor.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Start {
	final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();
	Application app;
	List<String> fixes = new ArrayList<>();
	org.robolectric.android.controller.ActivityController<Main> main;

	@Test public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (!"no".equals(System.getProperty("granted"))) shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.POST_NOTIFICATIONS", "android.permission.BLUETOOTH_CONNECT");
		ShadowSettings.setCanDrawOverlays(true);
		copy(Paths.get("target/device"), app.getDataDir().toPath());
		String[] obd = System.getProperty("obd", "").split(",");
		if (obd.length == 2) { // the ELM327 stand-in as a paired adapter, answering this speed and rpm
			android.bluetooth.BluetoothAdapter a = app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
			android.bluetooth.BluetoothDevice d = a.getRemoteDevice("00:1D:A5:68:98:8B"); shadowOf(d).setName("OBDII"); shadowOf(a).setBondedDevices(java.util.Collections.singleton(d));
			android.bluetooth.BluetoothSocket s = d.createRfcommSocketToServiceRecord(Obd.SPP); // Robolectric hands every caller this one socket
			Thread elm = new Thread(new elm327.Elm327(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder(), Integer.parseInt(obd[0].trim()), Integer.parseInt(obd[1].trim())), "elm327");
			elm.setDaemon(true); elm.start();
		}
		String gps = System.getProperty("gps", "");
		if (!gps.isEmpty()) fixes = new ArrayList<>(Files.readAllLines(Paths.get(gps)));
		main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		settle();
		for (String name : System.getProperty("taps", "").split("\\|")) {
			if (name.isEmpty()) continue;
			if (name.matches("@\\d+,\\d+(>\\d+,\\d+)?")) { touch(top(), name); settle(); continue; }
			if (name.contains("=")) { String[] kv = name.split("=", 2); boolean typed = false; // "hint=text" types text into the field with that hint
				for (View w : all(top())) if (w instanceof android.widget.EditText && kv[0].contentEquals(String.valueOf(((TextView) w).getHint()))) { ((TextView) w).setText(kv[1]); typed = true; }
				System.out.println(typed ? "> " + name : "! no field «" + kv[0] + "»"); continue; }
			if (name.equals("Домой")) { System.out.println("> Домой"); main.pause().stop(); settle(); continue; } // the phone's home key: Main goes to the background
			boolean hold = name.startsWith("hold:"); if (hold) name = name.substring(5); // "hold:name" keeps a finger on it for 3 s
			View v = find(top(), name);
			for (View w : windows()) if (v == null && w.isShown()) v = find(w, name); // a view of a window below the overlays
			if (v == null) { System.out.println("! no «" + name + "» on the screen"); break; }
			System.out.println("> " + name);
			if (hold) { long t = SystemClock.uptimeMillis(); v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)); // held 3 s
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100)); v.dispatchTouchEvent(MotionEvent.obtain(t, t + 3100, MotionEvent.ACTION_UP, 1, 1, 0)); }
			else if (v.getParent() instanceof android.widget.Spinner) ((View) v.getParent()).performClick();
			else if (v.getParent() instanceof AdapterView) { AdapterView<?> list = (AdapterView<?>) v.getParent(); int at = list.getPositionForView(v);
				list.performItemClick(v, at, list.getItemIdAtPosition(at)); }
			else v.performClick();
			settle();
		}
		View top = top();
		Bitmap shot = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
		top.draw(new Canvas(shot)); settle(); // a first frame, as a phone paints all along: views set texts while drawn
		System.out.println("---- screen");
		print(top);
		if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		top.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
		for (String name : new ArrayList<>(services.keySet())) stop(name);
		shadowOf(Looper.getMainLooper()).idle();
		if (Files.isDirectory(Paths.get("target/device"))) try (java.util.stream.Stream<Path> old = Files.walk(Paths.get("target/device"))) { // files the app deleted go too
			old.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
		copy(app.getDataDir().toPath(), Paths.get("target/device"));
	}

	static void copy(Path from, Path to) throws Exception {
		if (!Files.isDirectory(from)) return;
		try (java.util.stream.Stream<Path> all = Files.walk(from)) {
			for (Path f : (Iterable<Path>) all::iterator) { Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) Files.createDirectories(t); else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); }
		}
	}

	/* Runs posted work and what the app started, gives its threads a moment, and feeds GPS during a drive. */
	void settle() throws Exception {
		for (int round = 0; round < 15; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			host();
			if (Trip.active() && !fixes.isEmpty()) feed();
			Thread.sleep(60);
		}
	}

	void host() {
		Intent i; if (main != null) answer(main.get());
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> c = services.get(i.getComponent().getClassName());
			if (c == null) { c = Robolectric.buildService(serviceClass(i), i).create(); services.put(i.getComponent().getClassName(), c); }
			c.withIntent(i).startCommand(0, 1);
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null) stop(i.getComponent().getClassName());
		for (String name : new ArrayList<>(services.keySet())) if (shadowOf(services.get(name).get()).isStoppedBySelf()) stop(name);
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
				try { org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
					answer(c.get()); if (c.get().isFinishing()) c.pause().stop().destroy(); }
				catch (ClassNotFoundException e) { throw new RuntimeException(e); }
			} else System.out.println("(host) opens " + (i.getAction() != null ? i.getAction() : i.getComponent().flattenToShortString()));
	}

	/* The system's answers to an activity: the file picker saves a new document as target/<its title>; the screen-capture
	   consent is allowed unless -Dconsent=no, and allowed, it carries a projection token (a do-nothing stand-in for the
	   system's projection: no screen is captured here). */
	static Object asked;
	static void answer(Activity a) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
		if (p != null && p != asked) { asked = p; System.out.println("(host) asks for " + String.join(", ", p.requestedPermissions) + " · allowed");
			shadowOf(a.getApplication()).grantPermissions(p.requestedPermissions); } // the user allows what is asked
		org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
		if (ask == null) return;
		if (Intent.ACTION_CREATE_DOCUMENT.equals(ask.intent.getAction())) {
			String title = ask.intent.getStringExtra(Intent.EXTRA_TITLE); android.net.Uri doc = android.net.Uri.parse("content://documents/" + title);
			try { shadowOf(a.getContentResolver()).registerOutputStream(doc, new java.io.FileOutputStream("target/" + title)); } catch (java.io.IOException e) { throw new RuntimeException(e); }
			System.out.println("(host) file picker: target/" + title);
			shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(doc)); return;
		}
		if (!String.valueOf(ask.intent.getComponent()).contains("mediaprojection")) return;
		boolean yes = !"no".equals(System.getProperty("consent")); Intent data = new Intent();
		System.out.println("(host) screen capture " + (yes ? "allowed" : "refused"));
		if (yes) { android.os.Binder token = new android.os.Binder();
			token.attachInterface(org.robolectric.util.ReflectionHelpers.createNullProxy(android.media.projection.IMediaProjection.class), "android.media.projection.IMediaProjection");
			data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token); }
		shadowOf(a).receiveResult(ask.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	/* "@x,y": a finger put down and lifted at that pixel of the top window; "@x,y>x2,y2" drags it there. */
	static void touch(View top, String at) {
		String[] ends = at.substring(1).split(">"), xy = ends[0].split(","), to = ends[ends.length - 1].split(",");
		float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]), x2 = Float.parseFloat(to[0]), y2 = Float.parseFloat(to[1]);
		long t = SystemClock.uptimeMillis();
		System.out.println("> " + at);
		top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10 && (x2 != x || y2 != y); step++)
			top.dispatchTouchEvent(MotionEvent.obtain(t, t + 8 * step, MotionEvent.ACTION_MOVE, x + (x2 - x) * step / 10, y + (y2 - y) * step / 10, 0));
		top.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	void stop(String name) { ServiceController<? extends Service> c = services.remove(name); if (c != null) c.destroy(); }

	@SuppressWarnings("unchecked") static Class<? extends Service> serviceClass(Intent i) {
		try { return (Class<? extends Service>) Class.forName(i.getComponent().getClassName()); } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
	}

	/* CSV: seconds,lat,lon,speed km/h,bearing,accuracy m — one fix a second of the shadow clock. */
	void feed() {
		LocationManager lm = app.getSystemService(LocationManager.class);
		for (String line : fixes) {
			String[] f = line.split(",");
			if (f.length < 6 || !Character.isDigit(f[0].charAt(0))) continue;
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(Double.parseDouble(f[1])); l.setLongitude(Double.parseDouble(f[2]));
			l.setSpeed(Float.parseFloat(f[3]) / 3.6f); l.setBearing(Float.parseFloat(f[4])); l.setAccuracy(Float.parseFloat(f[5]));
			l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (System.getProperty("obd", "").contains(",")) try { Thread.sleep(500); } catch (InterruptedException e) { break; } // the adapter's thread polls in real time
		}
		fixes.clear();
		System.out.println("(gps) track fed");
	}

	/* The last window added to the window manager is on top: a dialog, the map page, or Main. */
	static List<View> windows() throws Exception {
		Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		java.lang.reflect.Field f = global.getClass().getDeclaredField("mViews"); f.setAccessible(true);
		List<View> views = new ArrayList<>(); for (Object v : (List<?>) f.get(global)) views.add(0, (View) v);
		return views; // top first
	}
	static View top() throws Exception {
		List<View> views = windows(); java.util.Collections.reverse(views);
		for (int i = views.size() - 1; i >= 0; i--) { View v = (View) views.get(i); if (v.isShown() && v.getWidth() > 0) return v; }
		return (View) views.get(views.size() - 1);
	}

	static View find(View v, String name) {
		View hit = null;
		for (View w : all(v)) {
			CharSequence text = w instanceof TextView ? ((TextView) w).getText() : null, about = w.getContentDescription();
			if (name.contentEquals(about == null ? "" : about) || text != null && name.contentEquals(text)) return w;
			if (hit == null && text != null && text.toString().contains(name)) hit = w;
		}
		return hit;
	}

	static List<View> all(View v) {
		List<View> out = new ArrayList<>();
		if (!v.isShown()) return out;
		out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	static void print(View root) {
		for (View v : all(root)) {
			String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
			if (text.isEmpty() && v.getContentDescription() != null) text = "[" + v.getContentDescription() + "]";
			if (!text.isEmpty()) System.out.println(text.replace("\n", " / "));
		}
	}
}
