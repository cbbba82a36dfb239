/*
 * Keeps timestamped copies of the drafts file in an "undo" folder and puts them back. keep()
 * copies the current file to a new "<millis>.txt", trims the folder to the ten newest, and stores
 * the new signature as autoBackup18. kept() lists signatures newest first. move() copies one back
 * and may delete it, and the Key button uses it to undo one step at a time.
 */
package ee.elnonor.driver;

import android.content.Context;
import android.widget.Button;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** Copies of drafts.txt kept before each change (the last 10, named by their time), and the map's undo button. */
class UndoControl {
	/**
	 * Creates the folder on every call, so callers can list or write without checking first.
	 */
	static File dir(Context c) { File d = new File(c.getFilesDir(), "undo"); d.mkdirs(); return d; }
	/* Signatures of the kept copies, newest first. */
	static String[] kept(Context c) {
		// list() can return null; that counts as no copies.
		String[] names = dir(c).list(); if (names == null) return new String[0];
		for (int i = 0; i < names.length; i++) names[i] = names[i].replace(".txt", "");
		// Compares the names as numbers, not as text: "1000" sorts before "999", which text order
		// would reverse.
		Arrays.sort(names, (a, b) -> Long.compare(Long.parseLong(b), Long.parseLong(a))); return names;
	}
	/**
	 * Synchronized, so two concurrent calls cannot both pick the same free name.
	 */
	static synchronized void keep(Context c) {
		// Skips taken names by adding one: with 1000.txt present, the copy becomes 1001.txt.
		long sig = System.currentTimeMillis(); while (new File(dir(c), sig + ".txt").exists()) sig++;
		try { File from = Drafts.file(c), to = new File(dir(c), sig + ".txt");
			// With no drafts file yet, an empty copy stands for "no marks", so restoring it
			// empties them.
			if (from.exists()) Files.copy(from.toPath(), to.toPath()); else to.createNewFile(); }
		catch (IOException e) { return; }
		// The list is newest first, so with 12 copies all[10] and all[11], the oldest two, are
		// deleted.
		String[] all = kept(c); for (int i = 10; i < all.length; i++) new File(dir(c), all[i] + ".txt").delete();
		c.getSharedPreferences("limit", Context.MODE_PRIVATE).edit().putString("autoBackup18", "" + sig).apply();
	}
	/**
	 * Locale.ROOT keeps the digits and layout the same on every device locale.
	 */
	static String date(String sig) { return new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date(Long.parseLong(sig))); }
	/* Puts the copy back (restore) and deletes it unless keep; answers «✓ …» or why not. */
	static String move(Context c, String signature, boolean restore, boolean keep) {
		File f = new File(dir(c), signature + ".txt");
		if (!f.exists()) return "Копия не найдена";
		// Copying and deleting happen under the Drafts class lock.
		synchronized (Drafts.class) {
			try { if (restore) Files.copy(f.toPath(), Drafts.file(c).toPath(), StandardCopyOption.REPLACE_EXISTING); if (!keep) Files.delete(f.toPath()); }
			catch (IOException e) { return "Не удалось: " + e.getMessage(); }
			// Reset on every successful move, including one that only deletes.
			LocalData.stamp = -1;
		}
		return "✓ " + (restore ? "Метки восстановлены на " : "Удалена копия ") + date(signature);
	}
	static class Key extends Button {
		Key(final Main m) { super(m); setText("↶ Отменить"); setAllCaps(false);
			// Restores the newest copy and deletes it, so the next tap goes one copy further back.
			setOnClickListener(v -> { String[] all = kept(m);
				if (all.length == 0) { Account.toast(m, "Отменять нечего: копий нет"); return; }
				String result = move(m, all[0], true, false);
				// autoBackup18 then names the next newest copy, or is removed once none are left.
				if (all.length > 1) m.p.edit().putString("autoBackup18", all[1]).apply(); else m.p.edit().remove("autoBackup18").apply();
				Account.toast(m, result); if (Atlas.visible != null) Atlas.visible.invalidate(); }); }
	}
}
