/*
 * Keeps an oil-change countdown in preferences. configure stores the odometer and interval entered
 * at a change and resets oilKm to 0. count adds distance from OBD speed samples to oilKm and can
 * warn near the end. status and left report what remains, where left is the interval minus the km
 * counted, so it goes negative once the change is overdue.
 */
package ee.elnonor.driver;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Oil change: odometer and interval given at the change (oilOdo, oilInterval), km counted since (oilKm, from OBD speed with oilCalc). */
class Oil {
	static String status(SharedPreferences p) { int interval = p.getInt("oilInterval", 0);
		if (interval == 0) return "Замена масла: пробег и интервал не заданы";
		// The next change is at oilOdo plus the interval: oilOdo 120000, interval 15000 and oilKm
		// 3200.4 give "при 135000 км · осталось 11800 км".
		return String.format(java.util.Locale.ROOT, "Следующая замена при %d км · осталось %d км", p.getInt("oilOdo", 0) + interval, Math.round(left(p))); }
	static float left(SharedPreferences p) { return p.getInt("oilInterval", 0) - p.getFloat("oilKm", 0); }
	/* OBD km with oilCalc; with oilWarn, a reminder when 500 km are left and when the change is due. */
	static synchronized void count(android.content.Context c, int kmh, double seconds) { SharedPreferences p = c.getSharedPreferences("limit", android.content.Context.MODE_PRIVATE);
		// A sample is ignored when counting is off, no interval is set, the car is not moving, or
		// the sample covers more than 10 s, so one speed is never stretched over a long gap.
		if (!p.getBoolean("oilCalc", false) || p.getInt("oilInterval", 0) == 0 || kmh <= 0 || seconds <= 0 || seconds > 10) return;
		// The distance is kmh × seconds / 3600: 90 km/h for 2 s adds 0.05 km. Reading left before
		// and after the write lets the next line see a threshold being crossed.
		float before = left(p); p.edit().putFloat("oilKm", p.getFloat("oilKm", 0) + (float) (kmh * seconds / 3600)).apply(); float now = left(p);
		// This fires only on the sample that crosses 500 km or 0 km: before 500.03 and now 499.98
		// give one reminder, and later samples, already below, stay silent. If a sample crosses 0,
		// the "due" text is chosen.
		if (p.getBoolean("oilWarn", false) && (before > 500 && now <= 500 || before > 0 && now <= 0)) { String say = now <= 0 ? "Пора менять масло" : "До замены масла 500 км"; Account.toast(c, say); Journal.log(say); }
	}
	static void configure(final Main m) {
		LinearLayout col = new LinearLayout(m); col.setOrientation(LinearLayout.VERTICAL);
		final EditText odo = new EditText(m), every = new EditText(m); odo.setHint("Пробег сейчас, км"); every.setHint("Интервал замены, км");
		for (EditText e : new EditText[] {odo, every}) { e.setInputType(InputType.TYPE_CLASS_NUMBER); col.addView(e); }
		// The positive button gets no listener here and receives its own at the next line, so
		// invalid input keeps the dialog open. getButton only returns the button once the dialog
		// is shown.
		final AlertDialog d = new AlertDialog.Builder(m).setTitle("Замена масла сделана сейчас").setView(col).setPositiveButton("Сохранить", null).setNegativeButton("Отмена", null).show();
		d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			// An interval of 0 is refused because status and count treat 0 as not set.
			if (odo.getText().length() == 0 || every.getText().length() == 0 || Integer.parseInt(every.getText().toString()) == 0) { Account.toast(m, "Заполните пробег и интервал"); return; }
			// Saving a change restarts oilKm from 0, so the count runs from this change.
			m.p.edit().putInt("oilOdo", Integer.parseInt(odo.getText().toString())).putInt("oilInterval", Integer.parseInt(every.getText().toString())).putFloat("oilKm", 0).apply();
			Account.toast(m, status(m.p)); d.dismiss(); });
	}
}
