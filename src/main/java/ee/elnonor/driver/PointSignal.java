package ee.elnonor.driver;

import android.view.View;

class PointSignal {
	static View settings;
}
