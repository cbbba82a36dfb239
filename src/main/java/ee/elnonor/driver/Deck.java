package ee.elnonor.driver;

import android.content.Context;
import android.widget.Button;

/** Flat dark button of the map page. */
class Deck extends Button {
	Deck(Context c) { super(c); setBackgroundColor(0xFF22303F); setTextColor(0xFFFFFFFF); }
}
