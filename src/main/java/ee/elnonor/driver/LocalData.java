package ee.elnonor.driver;

import android.view.View;
import java.util.ArrayList;

class LocalData {
	static Iterable<Mark> marks(Main m) { return new ArrayList<>(); }
	static void flash(View v, boolean ok) {}
}
