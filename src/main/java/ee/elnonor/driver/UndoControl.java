package ee.elnonor.driver;

import android.content.Context;
import android.widget.Button;

class UndoControl {
	static String move(Context c, String signature, boolean restore, boolean keep) { return ""; }
	static class Key extends Button { Key(Main m) { super(m); } }
}
