/*
 * record appends one line per overspeed episode to sense.txt. journal lists the lines newest first
 * and, on a tap, opens the live map with that segment drawn and centred on its midpoint.
 */
package ee.elnonor.driver;

import android.app.AlertDialog;
import android.content.Context;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The recorded overspeed segments, one line time;limit;speed;lat;lon;lat;lon in filesDir sense.txt. */
class Sense {
	static File file(Context c) { return new File(c.getFilesDir(), "sense.txt"); }
	static synchronized void record(Context c, long time, int limit, int speed, double[] ends) {
		// ends holds lat, lon, lat, lon of the snapped segment. The method is synchronized and
		// opens the file for appending, so lines from separate calls do not interleave. If the
		// write fails, the line is lost and the error goes to the journal.
		try (FileWriter w = new FileWriter(file(c), true)) { w.write(time + ";" + limit + ";" + speed + ";" + ends[0] + ";" + ends[1] + ";" + ends[2] + ";" + ends[3] + "\n"); }
		catch (IOException e) { Journal.log("Отрезок не записан: " + e.getMessage()); }
	}
	static void journal(final Main m) {
		// A missing file raises IOException and shows the "nothing recorded" toast.
		final List<String> lines; try { lines = new ArrayList<>(Files.readAllLines(file(m).toPath())); } catch (IOException e) { Account.toast(m, "Превышений не записано"); return; }
		// The list is reversed in place, and the click handler indexes that same list, so row w
		// and lines[w] are the same record.
		Collections.reverse(lines); String[] rows = new String[lines.size()];
		for (int i = 0; i < rows.length; i++) { String[] v = lines.get(i).split(";");
			// Fields: v[0] time, v[1] limit, v[2] speed.
			rows[i] = UndoControl.date(v[0]) + " · " + v[2] + " км/ч при ограничении " + v[1]; }
		new AlertDialog.Builder(m).setTitle("Отрезки с превышением").setItems(rows, (d, w) -> { String[] v = lines.get(w).split(";");
			final double[] line = {Double.parseDouble(v[3]), Double.parseDouble(v[4]), Double.parseDouble(v[5]), Double.parseDouble(v[6])};
			// The map centres on the midpoint: latitudes 59.40 and 59.42 give 59.41.
			Tracks.onMap(m, a -> { a.senseLine = line; a.lat = (line[0] + line[2]) / 2; a.lon = (line[1] + line[3]) / 2; a.invalidate(); }); })
			.setNegativeButton("Закрыть", null).show();
	}
}
