package ee.elnonor.driver;

import android.content.SharedPreferences;
import android.location.Location;

/** The chosen speed source (pref source) and the speed that Trip checks: OBD while its reading is fresh, else GPS. */
class Bus {
	static String apply(SharedPreferences p, int index) {
		if (index < 10) { p.edit().putInt("source", index).apply();
			return "Источник: " + Sources.modes[index] + (index == 2 || index == 3 ? " · чтения нет в этой версии, действует GPS" : ""); }
		if (index < 20) { p.edit().putInt("car", index - 10).putInt("source", 1).apply(); return "Модель: " + Sources.cars[index - 10] + " · источник " + Sources.modes[1]; }
		return Sources.tools[index - 20] + ": " + (p.getInt("source", 0) == 3 ? "чтения ABS нет в этой версии" : "сначала выберите ABS");
	}
	static boolean obd(SharedPreferences p) { int mode = p.getInt("source", 0);
		return (mode == 1 || mode == 4) && Obd.engine.fresh(); }
	/* km/h from the chosen source; -1 when it has none (only OBD without a fresh reading, or no GPS speed). */
	static int speed(SharedPreferences p, Location gps) {
		if (obd(p)) return Obd.engine.speed;
		if (p.getInt("source", 0) == 4) return -1;
		return gps == null || !gps.hasSpeed() ? -1 : Math.round(gps.getSpeed() * 3.6f);
	}
	static String report(SharedPreferences p) { int mode = p.getInt("source", 0); Trip t = Trip.current; int now = speed(p, t == null ? null : t.prev);
		return "Выбрано: " + Sources.modes[mode] + " · сейчас: " + (obd(p) ? "OBD" : mode == 4 ? "нет данных" : "GPS") + (now < 0 ? "" : " " + now + " км/ч"); }
}
