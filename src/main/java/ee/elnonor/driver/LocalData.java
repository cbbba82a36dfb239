package ee.elnonor.driver;

import android.content.Context;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

class LocalData {
	static List<Mark> cache = new ArrayList<>(); static long stamp = -1;
	/* Drafts' records as Marks, cached while the file is unchanged (onDraw reads it every frame). */
	static synchronized List<Mark> marks(Context c) {
		File f = Drafts.file(c); long now = f.lastModified() * 31 + f.length();
		if (now != stamp) { List<Mark> out = new ArrayList<>(); for (String raw : Drafts.all(c)) out.add(new Mark(raw)); cache = out; stamp = now; }
		return cache;
	}
	/* A short coloured flash over the view: green for a save, red when it failed. */
	static void flash(final View v, boolean ok) {
		final android.graphics.drawable.Drawable was = v.getForeground();
		v.setForeground(new android.graphics.drawable.ColorDrawable(ok ? 0x6633CC66 : 0x66E53935)); v.postDelayed(() -> v.setForeground(was), 350);
	}
}
