/*
 * Draws a map that can be panned, zoomed and rotated. It shows road segments from a tiled byte
 * buffer, colored by speed limit in each direction, plus a recorded route or a highlighted
 * segment, saved sections and marks, and the smoothed current GPS position. open builds the dialog
 * page around the view, either with live-driving controls or, in archive mode, with saved marks
 * only. Touches and buttons change lon, lat, zoom and viewAngle. onDraw reads those fields and the
 * trip's latest fix, eases the view toward them and schedules its own next redraw. New marks go
 * through mark or history into markAt, which saves a draft through Drafts.add.
 */
package ee.elnonor.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Map view with road speed limits, the current position and saved marks.
 */
class Atlas extends View {
	Main main; Roads roads;
	/**
	 * View center in degrees. While follow is true, onDraw overwrites it with the smoothed fix on
	 * every frame unless a finger is down.
	 */
	double lon = 24.75, lat = 59.437;
	/**
	 * Scale factor used by dx and dy. At zoom 1 one pixel is roughly one metre, because dy() *
	 * 100000 is 111320, about the metres in one degree of latitude.
	 */
	float zoom = 1f;
	boolean follow = true, courseUp;
	/**
	 * unknown limits road drawing to segments whose limit byte is 0. multi latches a two-finger
	 * gesture until every finger lifts. touching pauses auto-centering and auto-rotation.
	 */
	boolean unknown, multi, touching;
	UndoControl.Key undoKey;
	/**
	 * Last touch point of a single-finger gesture. dragged turns true once movement passes the
	 * touch slop, so the release is not treated as a tap.
	 */
	float xx, yy; boolean dragged;
	/**
	 * Finger distance and angle at the last pinch step, used as the baseline for the next ratio
	 * and twist.
	 */
	float pinch, twist;
	/**
	 * manual means the user rotated the map by hand, and onDraw then stops turning it
	 * automatically.
	 */
	final Course viewAngle = new Course(); boolean manual;
	/* Section under review; drawn above all other sections. */
	Section review;
	/* Recorded route shown on the map; cursor is the index of the highlighted fix. */
	Route route; int cursor;
	double[] senseLine; /* highlighted segment as lat, lon, lat, lon */
	/**
	 * Starts at 0, so the first real fix is far away, more than 65 m, and onDraw jumps straight to
	 * it instead of easing.
	 */
	double smoothX, smoothY; /* smoothed display position */
	/**
	 * drawn holds the elapsed-realtime millisecond of the previous frame and sets the easing step.
	 * 0 means no frame has been drawn yet.
	 */
	long time; long drawn;
	/**
	 * center and compass exist only in live mode, so several methods use center != null as a
	 * live-mode test.
	 */
	TextView caption; Button mode, center; View compass;
	boolean archive; /* shows saved marks instead of live driving */
	SectionUI editor; /* section picker; null in archive mode */
	float heading; Location current; final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Atlas visible; /* live map currently attached, if any */
	/**
	 * Only live maps register here, since center is set only when archive is false.
	 */
	@Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (center != null) visible = this; }
	@Override protected void onDetachedFromWindow() { if (visible == this) visible = null; super.onDetachedFromWindow(); }
	/**
	 * Uses the current trip's road data when there is any, and otherwise loads the local copy.
	 * roads may still end up null, and onDraw then shows "Нет базы".
	 */
	Atlas(Main m) { super(m); main = m; roads = Trip.current != null && Trip.current.roads != null ? Trip.current.roads : MapUpdate.local(m); setBackgroundColor(0xFF0F1924); }
	/**
	 * IEEEremainder gives the shortest signed difference within ±180, so the turn goes the short
	 * way. For example, from 350 to 10 with factor 0.5 gives 350 + 20 * 0.5 = 360. The result is
	 * not wrapped into 0..360.
	 */
	float turn(float from, float to, float factor) { return from + (float) Math.IEEEremainder(to - from, 360) * factor; }
	void orient(boolean car) { manual = false; courseUp = car; controls(); invalidate(); }
	void controls() { if (center == null) return; center.setTextColor(follow ? 0xFF66DFFF : 0xFFFFFFFF); center.setBackgroundColor(follow ? 0xDE1C344B : 0xFF006AA3);
		mode.setText(manual ? "Своб." : courseUp ? "Курс" : "Север"); }
	/**
	 * Moves the center by a screen offset in pixels. dx and dy are pixels per 1e-5 degree, hence
	 * the extra division by 100000. Latitude is subtracted because screen y grows downward.
	 */
	void shift(float x, float y) { follow = false; controls();
		lon += viewAngle.east(x, y) / dx() / 100000;
		lat -= viewAngle.down(x, y) / dy() / 100000; }
	/* Frame the loaded route. */
	void fit() { lon = (route.minX + route.maxX) / 2; lat = (route.minY + route.maxY) / 2; zoom = 1;
		zoom = (float) Math.min(4, Math.min(getWidth() * .82 / (dx() * 100000 * (route.maxX - route.minX) + 1),
			getHeight() * .82 / (dy() * 100000 * (route.maxY - route.minY) + 1))); invalidate(); }
	/* Opens the map page; the archive variant shows saved marks without the live-driving controls. */
	static void open(Main m) { open(m, false); }
	static void open(Main m, boolean archive) {
	// In archive mode the page is not shown at all when there are no saved marks.
	final Atlas map = new Atlas(m); map.archive = archive;
	if (archive) {
		java.util.ArrayList<String> marks = Drafts.all(m);
		if (marks.isEmpty()) { Account.toast(m, "Нет меток"); return; }
		map.follow = false; double x0 = 180, x1 = -180, y0 = 90, y1 = -90;
		for (String raw : marks) { Mark mark = new Mark(raw);
			x0 = Math.min(x0, mark.lon); x1 = Math.max(x1, mark.lon);
			y0 = Math.min(y0, mark.lat); y1 = Math.max(y1, mark.lat); }
		map.lon = (x0 + x1) / 2; map.lat = (y0 + y1) / 2;
		// Spans are measured while map.zoom is still 1. The zoom itself is set in a posted task
		// because getWidth and getHeight are 0 until the view has been laid out.
		final double[] span = { (x1 - x0) * 100000 * map.dx(), (y1 - y0) * 100000 * map.dy() };
		map.post(() -> { map.zoom = (float) Math.min(3, Math.min(map.getWidth() * .82 / (span[0] + 1),
		map.getHeight() * .82 / (span[1] + 1))); map.invalidate(); });
	}
	LinearLayout col = new LinearLayout(m); col.setOrientation(LinearLayout.VERTICAL);
	Dialog box = new Dialog(m, android.R.style.Theme_Material_NoActionBar);
	LinearLayout back = new LinearLayout(m); col.addView(back, MATCH_PARENT, m.dp(40));
	Button bk = new Deck(m); bk.setText("← Меню"); bk.setAllCaps(false);
	bk.setOnClickListener(x -> box.dismiss()); back.addView(bk, WRAP_CONTENT, MATCH_PARENT);
	if (!archive && m.p.getBoolean("mapHeader", true)) col.addView(new MapHeader(m), MATCH_PARENT, WRAP_CONTENT);
	QuickBar speech = archive ? null : new QuickBar(m);
	if (!archive) col.addView(speech, MATCH_PARENT, WRAP_CONTENT);
	map.caption = new TextView(m); map.caption.setPadding(6, 0, 4, 0);
	map.caption.setGravity(Gravity.CENTER); map.caption.setTextSize(13); back.addView(map.caption, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
	// The editor is given the header row, the column and the quick bar, so it can change them
	// while a section is being picked.
	if (!archive) map.editor = new SectionUI(map, back, col, speech);
	FrameLayout mapFrame = new FrameLayout(m); col.addView(mapFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
	mapFrame.addView(map, MATCH_PARENT, MATCH_PARENT);
	TextView credit = new TextView(m); credit.setText(" © OpenStreetMap contributors "); credit.setTextSize(10); credit.setTextColor(0xFFFFFFFF); credit.setBackgroundColor(0xBB101720); mapFrame.addView(credit, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
	if (!archive) {
	// The live map starts course-up, at the zoom saved from earlier sessions.
	map.courseUp = true; map.zoom = m.p.getFloat("zoom15", 1);
	/* Compass rose; tapping it turns the map north-up. */
	map.compass = new View(m) { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The canvas is turned by the opposite of the map rotation, so the red half of the needle,
		// pointing up in local units, marks map north. Drawing is scaled to dp, so sizes are given
		// in dp.
		@Override protected void onDraw(Canvas c) { c.translate(getWidth() / 2, getHeight() / 2);
			c.rotate(-map.viewAngle.angle); float u = m.dp(1); c.scale(u, u);
			p.setColor(0xE41B2D42); c.drawCircle(0, 0, 22, p); p.setColor(0xFFFFFFFF);
			p.setTextAlign(Paint.Align.CENTER); p.setTextSize(11); p.setFakeBoldText(true);
			c.drawText("N", 0, -9, p); Path arrow = new Path();
			arrow.moveTo(-5, 3); arrow.lineTo(0, 17); arrow.lineTo(5, 3); c.drawPath(arrow, p);
			arrow.reset(); arrow.moveTo(-5, 3); arrow.lineTo(0, -7); arrow.lineTo(5, 3);
			p.setColor(0xFFFF444E); c.drawPath(arrow, p); } };
	map.compass.setContentDescription("Север вверх"); map.compass.setOnClickListener(x -> map.orient(false));
	mapFrame.addView(map.compass, new FrameLayout.LayoutParams(m.dp(48), m.dp(48), Gravity.TOP | Gravity.END));
	map.center = new Button(m) {
		@Override protected void onDraw(Canvas c) { super.onDraw(c);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(getCurrentTextColor()); p.setStrokeWidth(m.dp(2));
			// Draws a target icon: a filled dot, a ring, and four ticks added by rotating the
			// canvas a quarter turn after each one.
			c.translate(getWidth() / 2, getHeight() / 2); c.drawCircle(0, 0, m.dp(4), p);
			p.setStyle(Paint.Style.STROKE); c.drawCircle(0, 0, m.dp(10), p);
			for (int i = 0; i < 4; i++) { c.drawLine(0, m.dp(10), 0, m.dp(14), p); c.rotate(90); } } };
	map.center.setContentDescription("Вернуться к GPS и следовать за мной"); map.center.setElevation(m.dp(4));
	FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(m.dp(48), m.dp(48), Gravity.BOTTOM | Gravity.END);
	centerLp.bottomMargin = centerLp.rightMargin = m.dp(10);
	mapFrame.addView(map.center, centerLp);
	map.undoKey = new UndoControl.Key(m); FrameLayout.LayoutParams undoLp = new FrameLayout.LayoutParams(m.dp(116), m.dp(48), Gravity.BOTTOM | Gravity.START);
	undoLp.leftMargin = undoLp.bottomMargin = m.dp(10); mapFrame.addView(map.undoKey, undoLp);
	// Resetting smoothX to 0 makes the next frame jump straight to the fix rather than glide from
	// the old view center.
	map.center.setOnClickListener(x -> { if (map.editor.active) map.editor.exit(); map.follow = true; map.smoothX = 0; map.orient(true);
		if (Trip.current == null || Trip.current.prev == null) Account.toast(m, "Ожидание GPS · нужна активная поездка"); });
	}
	LinearLayout bt = new LinearLayout(m); col.addView(bt);
	String[] lab = { "−", "+", "GPS", "?", "Знак", "↶" };
	// Buttons by index: 0 and 1 zoom, 2 toggles orientation (or only resumes following in
	// archive), 3 toggles unknown, 4 marks and 5 opens fix history.
	for (int i = 0; i < 6; i++) { final int n = i; Button bn = new Button(m); bn.setText(lab[n]); bn.setAllCaps(false); bn.setPadding(0, 0, 0, 0);
		if (n == 2 && !archive) { map.mode = bn; bn.setTextSize(11); bn.setContentDescription("Переключить ориентацию карты"); map.controls(); } bt.addView(bn, new LinearLayout.LayoutParams(0, m.dp(50), 1));
		// Each zoom step multiplies by 0.65 or 1.54, which roughly cancel each other out. Zoom is
		// clamped to 16 at most and to 0.35 live or 0.0005 in archive, and only the live value is
		// saved. On button 2, a map that is north-up or manually rotated goes course-up, and a
		// course-up map goes north-up.
		bn.setOnClickListener(x -> { if (n < 2) { map.zoom = Math.max(archive ? .0005f : .35f, Math.min(16, map.zoom * (n == 0 ? .65f : 1.54f))); } if (n < 2 && !archive) m.p.edit().putFloat("zoom15", map.zoom).apply(); if (n == 2) { if (archive) { map.follow = true; } else map.orient(!map.courseUp || map.manual); }
			// Mark and history are refused while a section pick is active, so the two flows cannot
			// overlap.
			if (n == 3) map.unknown = !map.unknown; if (n >= 4 && map.editor != null && map.editor.active) { Account.toast(m, "Завершите выбор участка"); return; } if (n == 4) map.mark(); if (n == 5) map.history(); map.invalidate(); }); }
	box.setContentView(col); box.show();
	}
	/**
	 * Longitude pixels shrink with cos(lat) so that distances look the same east–west and
	 * north–south. Near 59.4° the factor is about 0.51.
	 */
	float dx() { return (float) (zoom * 1.1132 * Math.cos(Math.toRadians(lat))); }
	float dy() { return zoom * 1.1132f; }
	/**
	 * Map to screen coordinates for the unrotated canvas. The view center lands at mid-view, and
	 * the caller applies the rotation.
	 */
	float x(double v) { return getWidth() / 2 + (float) (v - lon) * 100000 * dx(); }
	float y(double v) { return getHeight() / 2 - (float) (v - lat) * 100000 * dy(); }
	/**
	 * Two-finger handling applies only to live maps. Once multi is set, every event is used up
	 * until the gesture ends, and only then is the new zoom saved.
	 */
	@Override public boolean onTouchEvent(MotionEvent e) { touching = e.getActionMasked() != MotionEvent.ACTION_UP && e.getActionMasked() != MotionEvent.ACTION_CANCEL;
		if (center != null && e.getPointerCount() >= 2) { /* Two fingers: pinch zooms, twisting past a few degrees rotates the map freely. */
			float dx = e.getX(1) - e.getX(0), dy = e.getY(1) - e.getY(0);
			float d = (float) Math.hypot(dx, dy), angle = (float) Math.toDegrees(Math.atan2(dy, dx));
			if (!multi) { multi = true; pinch = d; twist = angle; }
			if (e.getActionMasked() == MotionEvent.ACTION_MOVE && d > 10 && pinch > 10) {
				// Zoom follows the ratio of finger distances; for example, 200 px to 220 px
				// multiplies it by 1.1. Twisting starts only after more than 4° of turn, so a
				// plain pinch does not rotate the map. After that, each step turns the map.
				zoom = Math.max(.35f, Math.min(16, zoom * d / pinch)); pinch = d; float turned = (float) Math.IEEEremainder(angle - twist, 360);
				if (manual || Math.abs(turned) > 4) { manual = true; twist = angle; viewAngle.turn(viewAngle.angle - turned); controls(); }
				invalidate(); }
			return true; }
		if (multi) { if (!touching) { multi = false; main.p.edit().putFloat("zoom15", zoom).apply(); invalidate(); } return true; }
	float x = e.getX(), y = e.getY();
	if (e.getAction() == MotionEvent.ACTION_DOWN) { getParent().requestDisallowInterceptTouchEvent(true); xx = x; yy = y; dragged = false; }
	if (e.getAction() == MotionEvent.ACTION_MOVE && (dragged || Math.hypot(x - xx, y - yy) > ViewConfiguration.get(main).getScaledTouchSlop())) {
		// A drag clamps the center to 57–60 N and 21–29 E.
		dragged = true; shift(xx - x, yy - y); lat = Math.max(57, Math.min(60, lat)); lon = Math.max(21, Math.min(29, lon)); xx = x; yy = y; invalidate(); }
	if (e.getAction() == MotionEvent.ACTION_UP && !dragged && editor != null && editor.active) { editor.tap(x, y); return true; }
	// Archive tap picks the nearest mark within 24 dp. Marks within 22 dp of it are then listed so
	// that overlapping badges can still be reached.
	if (e.getAction() == MotionEvent.ACTION_UP && !dragged && archive) { double best = main.dp(24); Mark hit = null;
		for (String raw : Drafts.all(main)) { Mark m = new Mark(raw); double d = Math.hypot(x - x(m.lon), y - y(m.lat));
			if (d < best) { best = d; hit = m; } }
		if (hit != null) { java.util.ArrayList<Mark> near = new java.util.ArrayList<>(); java.util.ArrayList<String> labels = new java.util.ArrayList<>();
			for (Mark m : LocalData.marks(main)) if (Math.hypot(x(m.lon) - x(hit.lon), y(m.lat) - y(hit.lat)) < main.dp(22)) {
				near.add(m); labels.add(m.title() + " · " + m.date()); }
			if (near.size() > 1) new AlertDialog.Builder(main).setTitle("Метки рядом")
				.setItems(labels.toArray(new String[0]), (d, which) -> Drafts.review(main, near.get(which))).show();
			else Drafts.review(main, hit); return true; } }
	// A plain tap moves the view center to the tapped point and stops following.
	if (e.getAction() == MotionEvent.ACTION_UP && !dragged) { shift(x - getWidth() / 2, y - getHeight() / 2); invalidate(); }
	return true; }
	void history() { Trip t = Trip.current;
		if (t == null || t.history.isEmpty()) { Toast.makeText(main, "Нет недавних GPS-точек", Toast.LENGTH_SHORT).show(); return; }
		// The history list is copied and reversed, so the newest fix comes first. Row text gives
		// the age in seconds from t.now() and the fix's elapsed-realtime milliseconds.
		final java.util.ArrayList<Location> points = new java.util.ArrayList<>(t.history);
		java.util.Collections.reverse(points); String[] rows = new String[points.size()];
		for (int i = 0; i < rows.length; i++) { Location p = points.get(i);
			rows[i] = (t.now() - p.getElapsedRealtimeNanos() / 1000000) / 1000 + " с назад  ·  ±"
				+ Math.round(p.getAccuracy()) + " м"; }
		new AlertDialog.Builder(main).setTitle("Место знака").setItems(rows, (d, which) -> {
			Location p = points.get(which); lat = p.getLatitude(); lon = p.getLongitude();
			follow = false; controls(); invalidate(); markAt(p); }).show(); }
	/**
	 * While following, the mark uses the trip's latest fix, which must be at most 2000 ms old.
	 * When not following, p is null and markAt uses the view center.
	 */
	void mark() { Location p = follow && Trip.current != null ? Trip.current.prev : null;
		if (follow && (p == null || Trip.current.now() - Trip.current.lastFix > 2000)) { Toast.makeText(main, "Нужна поездка с GPS или выберите точку касанием", Toast.LENGTH_LONG).show(); return; } markAt(p); }
	/**
	 * Course is -1 unless the fix has a bearing and a speed above 2 and an accuracy within 15.
	 * Without a fix there is no accuracy either, and -1 is stored for it.
	 */
	static int course(Location p) { return p == null || !p.hasBearing() || !p.hasSpeed() || p.getSpeed() <= 2 || p.getAccuracy() > 15 ? -1 : Math.round(p.getBearing()); }
	void markAt(Location p) { if (!Trip.active()) { Account.toast(main, "Для отметки нажмите «Наблюдение»"); return; }
		double gpsLat = p == null ? lat : p.getLatitude(), gpsLon = p == null ? lon : p.getLongitude();
		int course = course(p);
		String[] lab = { "5", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120",
			"Светофор", "Выбоина", "Лежачий полицейский", "Пешеходный переход", "Начало зоны", "Конец зоны",
			"Отмена ограничения", "Временный знак", "Жилая зона", "Конец жилой зоны" };
		new AlertDialog.Builder(main).setTitle("Моя отметка · " + (course < 0 ? "курс неизвестен" : course + "°"))
			.setItems(lab, (d, which) -> {
			// Checked again because the trip may end while the dialog is open.
			if (!Trip.active()) { Account.toast(main, "Поездка завершена"); return; }
			// The first 13 entries are speed values and get the "км/ч" unit added. The rest are
			// stored as written.
			Drafts.add(main, gpsLat, gpsLon, course, which < 13 ? lab[which] + " км/ч" : lab[which], p == null ? -1 : p.getAccuracy());
			LocalData.flash(this, true); Toast.makeText(main, "Сохранено в черновики", Toast.LENGTH_SHORT).show(); invalidate(); }).show(); }
	/**
	 * The canvas comes in already turned upright. The direction pointer is turned by dir minus
	 * viewAngle, so it points along the stored course in map terms.
	 */
	void badge(Canvas c, Mark m) { float rr = main.dp(14); pen.setColor(Drafts.colors[m.state]);
		c.drawCircle(0, 0, rr * 1.14f, pen);
		if (m.dir >= 0) { c.save(); c.rotate(m.dir - viewAngle.angle);
			Path pointer = new Path(); pointer.moveTo(0, -rr * 1.65f); pointer.lineTo(rr * .36f, -rr); pointer.lineTo(-rr * .36f, -rr); c.drawPath(pointer, pen); c.restore(); }
		// A label of "?" is drawn as a speed sign showing m.screen. Labels that match one of
		// QuickChoice codes 12–17 draw their symbol and return before the text is drawn.
		boolean speed = m.label.endsWith("км/ч") || m.label.equals("?");
		String text = m.label.equals("?") ? m.screen + "" : m.label.split(" ")[0];
		if (!speed) for (int code = 12; code < 18; code++) if (m.label.equals(QuickChoice.label(code))) {
			Symbols.draw(c, pen, code, rr); return; }
		pen.setColor(speed ? 0xFFDC2837 : 0xFF135897); c.drawCircle(0, 0, rr, pen);
		if (speed) { pen.setColor(0xFFFFFFFF); c.drawCircle(0, 0, rr * .78f, pen); }
		pen.setTextAlign(Paint.Align.CENTER); pen.setColor(speed ? 0xFF121925 : 0xFFFFFFFF);
		// Text wider than 1.5 rr is shrunk to fit exactly. If rr is 42 and the text measures 80,
		// 1.5 * rr is 63, so the size becomes 0.83 * rr * 63 / 80.
		pen.setTextSize(rr * .83f); if (pen.measureText(text) > rr * 1.5f) pen.setTextSize(pen.getTextSize() * 1.5f * rr / pen.measureText(text));
		c.drawText(text, 0, -(pen.ascent() + pen.descent()) / 2, pen); }
	/**
	 * Limit 255 is never drawn. With unknown set, only limit 0 is drawn, in red with "?".
	 */
	void line(Canvas c, float sx, float sy, float ex, float ey, int limit) { if (limit == 255 || unknown && limit != 0) return;
		double vx = ex - sx, vy = ey - sy; float len = (float) Math.hypot(vx, vy);
		// The offset is 3 px, perpendicular to the left of start→end on screen; for east-bound vx
		// = 10, vy = 0 it gives px = 0, py = -3 (up). Each travel direction is therefore drawn on
		// its own side.
		if (len < 1f) return; float px = (float) vy / len * 3, py = (float) -vx / len * 3;
		pen.setColor(limit == 0 ? 0xFFF36568 : 0xFF41CB96); pen.setStrokeWidth(4);
		c.drawLine(sx + px, sy + py, ex + px, ey + py, pen);
		if (len > 80 && zoom > 1) { /* Label only long segments when zoomed in. */
			float mx = (sx + ex) / 2 + px * 4, my = (sy + ey) / 2 + py * 4;
			pen.setTextSize(main.dp(11)); pen.setTextAlign(Paint.Align.CENTER); c.save();
			c.rotate((float) Math.toDegrees(Math.atan2(vy, vx)), mx, my); c.drawText((limit == 0 ? "?" : limit + "") + " →", mx, my, pen); c.restore(); } }
	@Override protected void onDraw(Canvas c) { current = Trip.current == null ? null : Trip.current.prev;
		// Heading is updated only from a reliable fix, with speed over 2 and accuracy within 20,
		// so standing still keeps the last course.
		if (current != null && current.hasBearing() && current.hasSpeed() && current.getSpeed() > 2 && current.getAccuracy() <= 20) heading = current.getBearing();
		// The easing step is the share of 200 ms that has passed since the last frame, capped at
		// 1. A 40 ms gap moves the view 20% of the way.
		long now = SystemClock.elapsedRealtime(); float carStep = drawn == 0 ? 1 : Math.min(1, (now - drawn) / 200f); drawn = now; boolean moving = false;
		if (!touching && !manual && (follow || !courseUp)) { /* turn smoothly toward the course, or toward north */
			float target = courseUp ? heading : 0, gap = Math.abs((float) Math.IEEEremainder(target - viewAngle.angle, 360)); moving = gap > .6;
			viewAngle.turn(moving ? turn(viewAngle.angle, target, carStep) : target); } if (compass != null) compass.invalidate();
		if (current != null) { /* The snapped position is used for display only. */
			Trip trip = Trip.current; double dispLon = current.getLongitude(), dispLat = current.getLatitude();
			if (trip != null && trip.snapped && trip.p.getBoolean("snap", true)) { dispLon = trip.snap.lon; dispLat = trip.snap.lat; }
			double jump = Math.hypot((dispLon - smoothX) * 57000, (dispLat - smoothY) * 111320);
			// Jumps over 65 m or under 0.25 m are applied at once. The factors turn the degree
			// differences into rough metres at these latitudes.
			if (jump > 65 || jump < .25) carStep = 1; moving |= carStep < 1; smoothX += (dispLon - smoothX) * carStep; smoothY += (dispLat - smoothY) * carStep;
			if (!touching && follow) { lon = smoothX; lat = smoothY; } }
		String message = editor != null && editor.active ? editor.hint() : archive ? "Метки" : roads == null ? "Нет базы" : unknown ? "Без лимита" : "Карта";
		if (!message.contentEquals(caption.getText())) caption.setText(message);
		// clip is half the view diagonal. Any content within it of the center may appear at any
		// rotation.
		float cx = getWidth() / 2, cy = getHeight() / 2, clip = (float) Math.hypot(cx, cy) + 2;
		c.save(); c.rotate(-viewAngle.angle, cx, cy);
		if (roads != null && zoom > .22) {
			// Tiles are 0.01° cells keyed xt * 10000 + yt. offset[key + 1] ends each tile's
			// records, so offset has one more entry than keys. Each record holds four shorts, in
			// 1e-5° units from the tile corner, and two unsigned limit bytes.
			ByteBuffer b = roads.data.duplicate(); float span = clip / 1000;
			// Gives the number of tiles needed to cover clip. For clip 1000 at zoom 1 and 59.437°:
			// span is 1, so sx = int(1 / 0.566) + 1 = 2 and sy = int(1 / 1.113) + 1 = 1, which is
			// 5 × 3 tiles.
			int sx = (int) (span / dx()) + 1, sy = (int) (span / dy()) + 1;
			for (int xt = (int) (lon * 100) - sx; xt <= (int) (lon * 100) + sx; xt++)
				for (int yt = (int) (lat * 100) - sy; yt <= (int) (lat * 100) + sy; yt++) {
					int key = Arrays.binarySearch(roads.keys, xt * 10000 + yt);
					if (key < 0) continue; b.position(roads.offset[key]);
					float ax = x(xt * .01), ay = y(yt * .01);
					while (b.position() < roads.offset[key + 1]) {
						float bx = ax + b.getShort() * dx(), by = ay - b.getShort() * dy();
						float toX = ax + b.getShort() * dx(), toY = ay - b.getShort() * dy();
						int left = b.get() & 255, right = b.get() & 255;
						// Segments whose bounding box lies wholly outside the clip square are
						// skipped.
						if (Math.max(bx, toX) < cx - clip || Math.max(by, toY) < cy - clip || Math.min(bx, toX) > cx + clip || Math.min(by, toY) > cy + clip) continue;
						// The first limit byte belongs to the start→end direction and the second
						// to the reverse.
						line(c, bx, by, toX, toY, left); line(c, toX, toY, bx, by, right); } } }
		// A loaded route is drawn alone. Fixes more than 6 s apart are not joined, and legs inside
		// the same span are orange. cursor must be a valid index. The early return skips marks,
		// the position arrow, the crosshair and the redraw below.
		if (route != null) { pen.setColor(0xFF37C7FF); pen.setStrokeWidth(5); Route.Fix prev = null;
			for (Route.Fix p : route) { pen.setColor(prev != null && p.span != null && prev.span == p.span ? 0xFFFFA438 : 0xFF37C7FF);
				if (prev != null && p.t - prev.t < 6000) c.drawLine(x(prev.lon), y(prev.lat), x(p.lon), y(p.lat), pen); prev = p; }
			Route.Fix sel = route.get(cursor); pen.setColor(0xFFFFCA59); c.drawCircle(x(sel.lon), y(sel.lat), 12, pen);
			c.restore(); return; }
		if (senseLine != null) { pen.setColor(0xFFFFB536); pen.setStyle(Paint.Style.FILL); pen.setStrokeWidth(main.dp(5));
			// senseLine stores latitude first, so odd indices are longitudes.
			c.drawLine(x(senseLine[1]), y(senseLine[0]), x(senseLine[3]), y(senseLine[2]), pen);
			c.drawCircle(x(senseLine[1]), y(senseLine[0]), main.dp(7), pen); }
		pen.setColor(0xFF459BFF);
		/* Saved sections first; the reviewed one and the selection in progress stay above them. */
		for (Mark m : LocalData.marks(main)) if (m.section != null && review == null)
			SectionUI.paint(this, c, m.section, m.state == 0 ? 0xFFFFB841 : 0xFF028AC7, m.label.split(" ")[0], false);
		if (review != null) SectionUI.paint(this, c, review, 0xFF079EFF, null, true);
		if (editor != null && editor.active && !editor.picks.isEmpty()) {
			if (editor.legs.isEmpty()) SectionUI.tag(this, c, editor.picks.get(0).p, "A");
			else SectionUI.paint(this, c, editor.combined(), 0xFF00B7FF, null, true); }
		// Marks farther than clip + 64 px from the center are skipped. Turning each badge by
		// viewAngle undoes the canvas rotation, so badges stay upright.
		for (Mark m : LocalData.marks(main)) {
			if (m.section != null) continue; /* Marks with a section were drawn as lines above. */
			float mx = x(m.lon), my = y(m.lat);
			if (Math.abs(mx - cx) > clip + 64 || Math.abs(my - cy) > clip + 64) continue;
			c.save(); c.translate(mx, my); c.rotate(viewAngle.angle); badge(c, m); c.restore(); }
		if (current != null) { if (main.p.getBoolean("rawGPS", false)) { pen.setColor(0xBAFFB938);
			c.drawCircle(x(current.getLongitude()), y(current.getLatitude()), main.dp(4), pen); }
		/* Position arrow pointing along the heading. */
		c.save(); c.translate(x(smoothX), y(smoothY)); c.rotate(heading); float arrow = main.dp(13);
		Path cursor = new Path(); cursor.moveTo(0, -arrow); cursor.lineTo(arrow * .72f, arrow * .8f);
		cursor.lineTo(0, arrow * .5f); cursor.lineTo(-arrow * .72f, arrow * .8f); cursor.close();
		pen.setStrokeJoin(Paint.Join.ROUND); pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(main.dp(5)); pen.setColor(0xFF081725); c.drawPath(cursor, pen);
		pen.setStrokeWidth(main.dp(3)); pen.setColor(0xFFFFFFFF); c.drawPath(cursor, pen);
		pen.setStyle(Paint.Style.FILL); pen.setColor(0xFF00BFFF); c.drawPath(cursor, pen); c.restore(); }
		// The crosshair is drawn after the restore, so it stays fixed at the view center and marks
		// the point that a mark without a fix will use.
		c.restore(); if (!follow && review == null && (editor == null || !editor.active)) { pen.setColor(0xFFFFFFFF);
			pen.setStrokeWidth(main.dp(2)); int arm = main.dp(8); c.drawLine(cx - arm, cy, cx + arm, cy, pen);
			c.drawLine(cx, cy - arm, cx, cy + arm, pen); }
		// Redraws every 40 ms while easing, otherwise every 300 ms live or 1200 ms in archive.
		postInvalidateDelayed(moving ? 40 : archive ? 1200 : 300); }
}
