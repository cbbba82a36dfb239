/*
 * Builds a horizontal row of equal-width buttons, one per quick choice switched on, and hides the
 * whole row when quickOn is off. A tap saves a draft mark at Trip.current's latest fix, with its
 * course, label and accuracy, then redraws the visible map.
 */
package ee.elnonor.driver;

import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** The live map's row of quick marks: one button per choice that is on, marking it at the trip's latest fix. */
class QuickBar extends LinearLayout {
	QuickBar(final Main m) { super(m);
		setVisibility(m.p.getBoolean("quickOn", true) ? View.VISIBLE : View.GONE);
		// The ids run from 0 to 17, twelve speeds and six objects. The pref quick<id> overrides
		// QuickChoice.defaultOn.
		for (int id = 0; id < 18; id++) if (m.p.getBoolean("quick" + id, QuickChoice.defaultOn(id))) {
			final String label = QuickChoice.label(id); Button b = new Button(m); b.setText(label); b.setAllCaps(false); b.setTextSize(12);
			// The fix is read before the checks, so a null trip and a trip without a fix both get
			// the GPS-wait or start-watching toast, not a crash.
			b.setOnClickListener(v -> { Trip t = Trip.current; Location p = t == null ? null : t.prev;
				if (!Trip.active()) { Account.toast(m, "Для отметки нажмите «Наблюдение»"); return; }
				if (p == null) { Account.toast(m, "Ожидание GPS"); return; }
				Drafts.add(m, p.getLatitude(), p.getLongitude(), Atlas.course(p), label, p.getAccuracy());
				LocalData.flash(v, true); Account.toast(m, "Сохранено в черновики"); if (Atlas.visible != null) Atlas.visible.invalidate(); });
			addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)); }
	}
}
