package ee.elnonor.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;

/** A check of each part as it is now, one line each with ✓ or ✗. */
class Diagnostics {
	static void open(Main m) { Trip t = Trip.current; long age = t == null || t.prev == null ? -1 : (t.now() - t.lastFix) / 1000;
		String text = line(m.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED, "Разрешение на геопозицию")
			+ line(Trip.active() && age >= 0 && age <= 5, Trip.active() ? age < 0 ? "GPS: точек ещё нет" : "GPS: точка " + age + " с назад" : "GPS: поездка не начата")
			+ line(MapUpdate.local(m) != null, "База дорог")
			+ line(Obd.engine.fresh(), "OBD: " + ObdPicker.summary(m))
			+ line(Settings.canDrawOverlays(m), "Показ поверх приложений")
			+ line(Scan.saved(m), Scan.live != null && Scan.live.proj != null ? "Рамка: захват активен" : "Рамка сохранена")
			+ line(m.p.getBoolean("journal272", true), "Журнал приложения");
		new AlertDialog.Builder(m).setTitle("Тест по заданию").setMessage(text.trim()).setPositiveButton("OK", null).show();
	}
	static String line(boolean ok, String what) { return (ok ? "✓ " : "✗ ") + what + "\n"; }
}
