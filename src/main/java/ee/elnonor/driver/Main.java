package ee.elnonor.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Main screen: the status line, the drive and map buttons, and the settings below them. */
public class Main extends Activity {
	SharedPreferences p;
	int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

	@Override protected void onCreate(Bundle b) {
		setTheme(android.R.style.Theme_Material_NoActionBar);
		super.onCreate(b);
		p = getSharedPreferences("limit", MODE_PRIVATE); Journal.app = getApplicationContext();
		LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setBackgroundColor(0xff19212c);
		TextView status = new TextView(this); status.setTextColor(0xffe6edf7); status.setTextSize(16); status.setPadding(dp(12), dp(8), dp(12), dp(8));
		col.addView(status); Home.status = status;
		LinearLayout row = new LinearLayout(this); col.addView(row);
		button(row, "Наблюдение", () -> startService(new Intent(this, Trip.class).setAction("begin")));
		button(row, "Завершить", () -> { if (Trip.current != null) Trip.current.endDrive(); });
		row = new LinearLayout(this); col.addView(row);
		button(row, "Карта", () -> Atlas.open(this));
		button(row, "Метки", () -> Atlas.open(this, true));
		button(row, "Участки", () -> Drafts.open(this));
		settings();
		setContentView(col);
		Home.refresh(this, Trip.current != null ? Trip.current.s : Home.load(this));
		if ("tracks".equals(getIntent().getAction())) Tracks.open(this);
		Obd.sync(this); // OBD polling goes on apart from the drive
	}

	/* The settings act on Trip.current: built again when a drive begins or ends while Main is there. */
	static void settings() { TextView t = Home.status; if (t == null) return; LinearLayout col = (LinearLayout) t.getParent();
		if (col.getChildCount() > 3) col.removeViewAt(3); col.addView(Options.create(t.getContext(), Trip.current), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); }

	void button(LinearLayout row, String text, Runnable action) {
		Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setOnClickListener(v -> action.run());
		row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	@Override protected void onNewIntent(Intent i) { super.onNewIntent(i); if ("tracks".equals(i.getAction())) Tracks.open(this); }

	/* While a drive goes on in the background, the floating widget takes over. */
	@Override protected void onResume() { super.onResume(); p.edit().putBoolean("overlay", false).apply(); Trip.syncFloat(this); }
	@Override protected void onStop() { super.onStop(); if (Trip.active()) { p.edit().putBoolean("overlay", true).apply(); Trip.syncFloat(this); } }
	@Override protected void onDestroy() { if (Home.status != null && Home.status.getContext() == this) Home.status = null; super.onDestroy(); }

	void act(int what) {
		if (what == 9) new AlertDialog.Builder(this).setTitle("LIMIT")
			.setMessage("Предупреждение о превышении скорости по базе дорог, метки и участки для уточнения ограничений. Данные остаются на устройстве.")
			.setPositiveButton("OK", null).show();
		else if (what == 11) {
			java.util.ArrayList<String> missing = new java.util.ArrayList<>();
			for (String x : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT})
				if (checkSelfPermission(x) != android.content.pm.PackageManager.PERMISSION_GRANTED) missing.add(x);
			if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 11);
			else if (p.getBoolean("boot", false) && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 11); // Android asks it alone, once fine location is granted
			else if (Settings.canDrawOverlays(this)) Account.toast(this, "Все разрешения выданы");
			if (!Settings.canDrawOverlays(this))
				startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
		} else if (what == 22) {
			if (Trip.current != null) Trip.current.toggle();
			else Account.toast(this, "Нужна поездка: нажмите «Наблюдение»");
		}
	}

	/* 8 s of accelerometer readings while parked, averaged into the sensor bias. */
	static void calibrate(final Context c) {
		final SensorManager sm = c.getSystemService(SensorManager.class);
		Sensor acc = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (acc == null) { Account.toast(c, "Нет акселерометра"); return; }
		final float[] sum = new float[4];
		final SensorEventListener l = new SensorEventListener() {
			public void onSensorChanged(SensorEvent e) { for (int i = 0; i < 3; i++) sum[i] += e.values[i]; sum[3]++; }
			public void onAccuracyChanged(Sensor s, int a) {}
		};
		sm.registerListener(l, acc, SensorManager.SENSOR_DELAY_GAME);
		Account.toast(c, "Калибровка 8 с · не двигайтесь");
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			sm.unregisterListener(l);
			if (sum[3] == 0) { Account.toast(c, "Нет данных датчика"); return; }
			float[] bias = {sum[0] / sum[3], sum[1] / sum[3], sum[2] / sum[3] - SensorManager.GRAVITY_EARTH};
			c.getSharedPreferences("limit", MODE_PRIVATE).edit().putFloat("biasX", bias[0]).putFloat("biasY", bias[1]).putFloat("biasZ", bias[2]).apply();
			if (Trip.current != null && Trip.current.motion != null) Trip.current.motion.bias = bias;
			Account.toast(c, String.format(java.util.Locale.ROOT, "Поправка датчика: %.2f / %.2f / %.2f", bias[0], bias[1], bias[2]));
		}, 8000);
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		if (result == RESULT_OK && data != null && data.getData() != null) Journal.write(this, data.getData());
	}
}
