package ee.elnonor.driver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The app journal: events with time and speed in filesDir journal.txt while journal272 is on, kept under 2 MB. */
class Journal {
	static Context app; /* set by Main and Trip when they start */
	static final long CAP = 2 * 1024 * 1024;
	static File file(Context c) { return new File(c.getFilesDir(), "journal.txt"); }
	static synchronized void log(String line) {
		Context c = app; if (c == null || !c.getSharedPreferences("limit", Context.MODE_PRIVATE).getBoolean("journal272", true)) return;
		File f = file(c); Trip t = Trip.current;
		try {
			if (f.length() > CAP) { byte[] all = Files.readAllBytes(f.toPath()); Files.write(f.toPath(), Arrays.copyOfRange(all, all.length / 2, all.length)); } // the newer half stays
			try (FileWriter w = new FileWriter(f, true)) { w.write(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date())
				+ " · " + line + (t == null || t.speed < 0 ? "" : " · " + t.speed + " км/ч") + "\n"); }
		} catch (IOException e) { /* the journal is best effort: a full disk must not stop the drive */ }
	}
	/* Save as a TXT document: the system's file picker answers Main, which calls write. */
	static void pick(Main m) {
		m.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain").putExtra(Intent.EXTRA_TITLE, "limit-journal.txt"), 27);
	}
	static synchronized void write(Context c, Uri to) {
		try (OutputStream out = c.getContentResolver().openOutputStream(to)) { out.write(file(c).exists() ? Files.readAllBytes(file(c).toPath()) : new byte[0]); Account.toast(c, "Журнал сохранён"); }
		catch (IOException | RuntimeException e) { Account.toast(c, "Журнал не сохранён: " + e.getMessage()); }
	}
	static synchronized void clear(Context c) { file(c).delete(); Account.toast(c, "Журнал очищен"); }
}
