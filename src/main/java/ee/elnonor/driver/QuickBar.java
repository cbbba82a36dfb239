package ee.elnonor.driver;

import android.widget.LinearLayout;

class QuickBar extends LinearLayout {
	QuickBar(Main m) { super(m); }
}
