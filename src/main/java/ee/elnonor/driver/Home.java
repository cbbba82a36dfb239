package ee.elnonor.driver;

import android.content.Context;
import android.widget.TextView;

/** Distance and overspeed count, and the status line of the main screen. */
class Home {
	static class State { long millimetres; int count; }
	/* Main's status text while Main is shown. */
	static TextView status;
	static State load(Context c) {
		State s = new State(); android.content.SharedPreferences p = c.getSharedPreferences("limit", Context.MODE_PRIVATE);
		s.millimetres = p.getLong("distance", 0); s.count = p.getInt("count", 0); return s;
	}
	static void refresh(Context c, final State s) {
		final TextView t = status; if (t == null) return;
		t.post(() -> {
			String line = String.format(java.util.Locale.ROOT, "Пробег %.1f км · превышений %d", s.millimetres / 1e6, s.count);
			if (Trip.active()) line += "\nПоездка идёт";
			if (!MapUpdate.status.isEmpty()) line += "\n" + MapUpdate.status;
			t.setText(line);
		});
	}
}
