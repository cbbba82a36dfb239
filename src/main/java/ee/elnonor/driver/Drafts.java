package ee.elnonor.driver;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** The saved marks and sections, one record a line in filesDir drafts.txt. */
class Drafts {
	static int[] colors = {0xFFFFB841, 0xFF028AC7, 0xFF8E6BFF};
	static File file(Context c) { return new File(c.getFilesDir(), "drafts.txt"); }
	static synchronized ArrayList<String> all(Context c) {
		try { ArrayList<String> out = new ArrayList<>(); for (String l : Files.readAllLines(file(c).toPath(), StandardCharsets.UTF_8)) if (!l.isEmpty()) out.add(l); return out; }
		catch (java.io.IOException e) { return new ArrayList<>(); }
	}
	static void add(Main m, double lat, double lon, int course, String label, float accuracy) {
		change(m, null, System.currentTimeMillis() + ";" + lat + ";" + lon + ";" + course + ";" + label + ";" + accuracy, true);
	}
	/* old null appends, now null deletes; false when old is no longer there. */
	static synchronized boolean change(Main m, String old, String now, boolean undo) {
		ArrayList<String> lines = all(m); int at = old == null ? lines.size() : lines.indexOf(old);
		if (at < 0) return false;
		if (undo) UndoControl.keep(m);
		if (old != null) lines.remove(at);
		if (now != null) lines.add(at, now);
		try { Files.write(file(m).toPath(), lines, StandardCharsets.UTF_8); LocalData.stamp = -1; return true; } catch (java.io.IOException e) { return false; }
	}
	static void save(Main m, Mark mark, int state) { String old = mark.raw; mark.state = state; change(m, old, mark.encode(), true); }
	static void review(final Main m, final Mark mark) {
		LinearLayout acts = new LinearLayout(m); acts.setOrientation(LinearLayout.VERTICAL);
		AlertDialog d = new AlertDialog.Builder(m).setTitle(mark.title()).setMessage(mark.date() + " · " + Mark.states[mark.state]
			+ (mark.section == null ? "" : "\n" + mark.section.way() + "\n" + mark.section.info())).setView(acts).setPositiveButton("Закрыть", null).show();
		act(acts, d, "На карте", () -> Tracks.onMap(m, a -> {
			if (mark.section != null) { a.review = mark.section; SectionUI.fit(a, mark.section); } else { a.lat = mark.lat; a.lon = mark.lon; a.invalidate(); } }));
		if (mark.section != null) act(acts, d, "Изменить", () -> SectionUI.configure(m, mark.section, mark, () -> {}));
		if (mark.state < 2) act(acts, d, "→ " + Mark.states[mark.state + 1], () -> save(m, mark, mark.state + 1));
		act(acts, d, "Удалить", () -> Account.toast(m, change(m, mark.raw, null, true) ? "Удалено" : "Запись уже изменена"));
	}
	static void act(LinearLayout row, final AlertDialog d, String title, final Runnable r) {
		Button b = new Button(row.getContext()); b.setText(title); b.setAllCaps(false); b.setOnClickListener(v -> { d.dismiss(); r.run(); }); row.addView(b);
	}
	/* All marks, newest first, each opening review. */
	static void open(final Main m) {
		final ArrayList<Mark> marks = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
		for (Mark k : LocalData.marks(m)) marks.add(k);
		Collections.sort(marks, (a, b) -> Long.compare(b.time, a.time));
		for (Mark k : marks) labels.add(k.title() + "\n" + k.date() + " · " + Mark.states[k.state]);
		if (marks.isEmpty()) { Account.toast(m, "Сохранённых меток нет"); return; }
		new AlertDialog.Builder(m).setTitle("Участки и метки").setItems(labels.toArray(new String[0]), (d, w) -> review(m, marks.get(w))).show();
	}
}
