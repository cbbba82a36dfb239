package ee.elnonor.driver;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** The road base: roads.bin in filesDir, and its download. */
class MapUpdate {
	/* The progress or end of the last download, shown under Main's status line. */
	static volatile String status = "";
	static volatile boolean running;

	/* Maps and parses roads.bin; null when it is absent or broken. */
	static Roads local(Context c) {
		File f = new File(c.getFilesDir(), "roads.bin");
		if (!f.isFile()) return null;
		try (RandomAccessFile file = new RandomAccessFile(f, "r")) {
			ByteBuffer all = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			int n = all.getInt(); Roads r = new Roads();
			if (n < 0 || all.remaining() < 8L * n + 4) return null;
			r.keys = new int[n]; r.offset = new int[n + 1];
			for (int i = 0; i < n; i++) { r.keys[i] = all.getInt(); if (i > 0 && r.keys[i] <= r.keys[i - 1]) return null; }
			for (int i = 0; i <= n; i++) r.offset[i] = all.getInt();
			r.data = all.slice();
			if (r.offset[0] != 0 || r.offset[n] != r.data.limit()) return null;
			for (int i = 0; i < n; i++) if (r.offset[i + 1] < r.offset[i] || (r.offset[i + 1] - r.offset[i]) % 10 != 0) return null;
			return r;
		} catch (Exception e) { return null; }
	}

	/* Downloads pref mapUrl to a temporary file and renames it into place; the old base stays on failure. */
	static void start(Context c, boolean estonian) {
		final Context app = c.getApplicationContext();
		if (running) return; running = true;
		final String url = app.getSharedPreferences("limit", Context.MODE_PRIVATE).getString("mapUrl", "http://localhost:8000/roads.bin");
		show(app, estonian ? "Kaart: laadin…" : "База: загрузка…");
		new Thread(() -> {
			File part = new File(app.getFilesDir(), "roads.part");
			try {
				HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
				h.setConnectTimeout(10000); h.setReadTimeout(30000);
				if (h.getResponseCode() != 200) throw new java.io.IOException("HTTP " + h.getResponseCode());
				long size = h.getContentLengthLong(), got = 0; byte[] buf = new byte[65536]; int k;
				try (InputStream in = h.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
					while ((k = in.read(buf)) > 0) { out.write(buf, 0, k); got += k;
						if (size > 0) show(app, (estonian ? "Kaart: " : "База: ") + got * 100 / size + " %"); }
				}
				File to = new File(app.getFilesDir(), "roads.bin"), old = new File(app.getFilesDir(), "roads.old");
				to.renameTo(old);
				Roads fresh = part.renameTo(to) ? local(app) : null;
				if (fresh == null) { to.delete(); old.renameTo(to); throw new java.io.IOException(estonian ? "vigane fail" : "файл повреждён"); }
				old.delete();
				if (Trip.current != null) Trip.current.roads = fresh;
				show(app, estonian ? "Kaart laaditud ✓" : "База загружена ✓");
			} catch (Exception e) {
				part.delete();
				show(app, (estonian ? "Kaardi viga: " : "Ошибка загрузки базы: ") + e.getMessage());
			} finally { running = false; }
		}).start();
	}

	static void show(Context c, String s) { status = s; Home.refresh(c, Trip.current != null ? Trip.current.s : Home.load(c)); }
}
