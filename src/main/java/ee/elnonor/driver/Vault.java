package ee.elnonor.driver;

import android.app.AlertDialog;

/** The kept copies of the marks by date; one tap restores a copy (it stays kept). */
class Vault {
	static void dialog(final Main m, int page) {
		final String[] kept = UndoControl.kept(m); String[] rows = new String[kept.length];
		if (kept.length == 0) { Account.toast(m, "Сохранённых копий нет"); return; }
		for (int i = 0; i < rows.length; i++) rows[i] = UndoControl.date(kept[i]);
		new AlertDialog.Builder(m).setTitle("Копии меток").setItems(rows, (d, w) -> {
			Account.toast(m, UndoControl.move(m, kept[w], true, true)); if (Atlas.visible != null) Atlas.visible.invalidate(); })
			.setNegativeButton("Закрыть", null).show();
	}
}
