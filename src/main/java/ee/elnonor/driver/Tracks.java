/*
 * open lists the non-empty files in tracks, newest name first, and parses each into a Route to
 * show its km. onMap opens the live map and gives a picked route to the map, which fits the route
 * to the view. It also adds a top SeekBar whose position moves the map cursor to that fix.
 */
package ee.elnonor.driver;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** The recorded drives by date and km; one opens on a map page with a slider along its fixes. */
class Tracks {
	/* Opens the live map page and hands the map over once it is laid out, no longer following the GPS. */
	static void onMap(Main m, java.util.function.Consumer<Atlas> then) {
		// The consumer is posted to the main looper and runs after the current work. If
		// Atlas.visible is still null by then, it is dropped. follow is cleared so GPS fixes do
		// not pull the view away.
		Atlas.open(m); new Handler(Looper.getMainLooper()).post(() -> { Atlas a = Atlas.visible; if (a == null) return; a.follow = false; a.controls(); then.accept(a); });
	}
	static void open(final Main m) {
		// listFiles returns null when the folder is missing, which the next line treats like an
		// empty list.
		final File[] files = new File(m.getFilesDir(), "tracks").listFiles(f -> f.length() > 0);
		if (files == null || files.length == 0) { Account.toast(m, "Записанных поездок нет"); return; }
		// Names are sorted in descending order, which for millisecond names of equal length puts
		// the newest first.
		Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName())); final Route[] routes = new Route[files.length]; String[] rows = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// An unreadable file keeps a null route and the "не читается" row, and tapping that
			// row does nothing.
			try { routes[i] = new Route(files[i]); } catch (IOException e) { rows[i] = files[i].getName() + " · не читается"; continue; }
			rows[i] = UndoControl.date(files[i].getName().replace(".txt", "")) + String.format(java.util.Locale.ROOT, " · %.1f км", routes[i].metres / 1000); }
		// Tapping an unreadable or empty route does nothing.
		new AlertDialog.Builder(m).setTitle("Записанные поездки").setItems(rows, (d, w) -> { final Route r = routes[w]; if (r == null || r.fixes.isEmpty()) return;
			onMap(m, a -> { a.route = r; a.cursor = 0; a.fit();
				// The maximum is size - 1 so each position indexes one fix: 250 fixes give 0 to
				// 249.
				SeekBar bar = new SeekBar(m); bar.setMax(r.fixes.size() - 1);
				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar s, int at, boolean user) { a.cursor = at; a.invalidate(); }
					public void onStartTrackingTouch(SeekBar s) {}
					public void onStopTrackingTouch(SeekBar s) {} });
				// The bar is 48 dp tall at the top of the map's parent, and its 56 dp right margin
				// keeps it clear of the right edge.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, m.dp(48), Gravity.TOP); lp.rightMargin = m.dp(56);
				((FrameLayout) a.getParent()).addView(bar, lp); }); }).setNegativeButton("Закрыть", null).show();
	}
}
