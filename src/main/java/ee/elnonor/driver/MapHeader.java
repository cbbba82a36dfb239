package ee.elnonor.driver;

import android.widget.TextView;

/** The live map's header line: speed from Bus and the limit of the snapped road, refreshed each second while attached. */
class MapHeader extends TextView {
	final Main m;
	final Runnable tick = new Runnable() { public void run() { show(); postDelayed(this, 1000); } };
	MapHeader(Main m) { super(m); this.m = m; setTextSize(15); setPadding(12, 4, 12, 4); setTextColor(0xFFFFFFFF); setBackgroundColor(0xFF1B2D42); }
	void show() { Trip t = Trip.current;
		if (!Trip.active()) { setText("Поездка не начата"); return; }
		int speed = Bus.speed(m.p, t.prev);
		setText((speed < 0 ? "Скорость —" : "Скорость " + speed + " км/ч") + " · " + (t.snapped ? "лимит " + (t.limit() > 0 ? t.limit() + " км/ч" : "?") : "вне дороги")); }
	@Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(tick); }
	@Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }
}
