package ee.elnonor.driver;

import android.widget.TextView;

class MapHeader extends TextView {
	MapHeader(Main m) { super(m); }
}
