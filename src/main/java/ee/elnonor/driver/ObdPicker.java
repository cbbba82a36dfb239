package ee.elnonor.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;
import java.util.ArrayList;

/** The paired Bluetooth devices to choose the OBD adapter from, and the adapter's one-line summary. */
class ObdPicker {
	static void open(final Context c) {
		final SharedPreferences p = c.getSharedPreferences("limit", Context.MODE_PRIVATE); final ArrayList<BluetoothDevice> devices = new ArrayList<>(); ArrayList<String> rows = new ArrayList<>();
		try { for (BluetoothDevice d : c.getSystemService(BluetoothManager.class).getAdapter().getBondedDevices()) { devices.add(d); rows.add(d.getName() + " · " + d.getAddress()); } }
		catch (SecurityException e) { Account.toast(c, "Нужно разрешение Bluetooth"); return; }
		if (devices.isEmpty()) { Account.toast(c, "Нет сопряжённых устройств Bluetooth"); return; }
		final boolean paused = System.currentTimeMillis() < Obd.engine.resumeAt;
		AlertDialog d = new AlertDialog.Builder(c).setTitle("Адаптер OBD").setItems(rows.toArray(new String[0]), (x, w) -> {
			p.edit().putString("oilDevice", devices.get(w).getAddress()).apply(); Obd.engine.resumeAt = 0; Obd.sync(c); })
			.setNeutralButton(paused ? "Продолжить" : "Приостановить", (x, w) -> { Obd.engine.resumeAt = paused ? 0 : System.currentTimeMillis() + 12 * 3600 * 1000L; Obd.sync(c); })
			.setNegativeButton("Закрыть", null).create();
		if (!(c instanceof Activity)) d.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY); // from the floating menu
		d.show();
	}
	static String summary(Context c) {
		SharedPreferences p = c.getSharedPreferences("limit", Context.MODE_PRIVATE); String dev = p.getString("oilDevice", ""); Obd o = Obd.engine;
		if (dev.isEmpty()) return "Адаптер не выбран";
		if (System.currentTimeMillis() < o.resumeAt) return "Адаптер " + dev + " · опрос приостановлен";
		return "Адаптер " + dev + " · " + o.state + (o.speed < 0 ? "" : " · " + o.speed + " км/ч") + (p.getBoolean("obdInfo", false) && o.rpm >= 0 ? " · " + o.rpm + " об/мин" : "");
	}
}
