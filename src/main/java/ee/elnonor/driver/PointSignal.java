package ee.elnonor.driver;

import android.view.View;

/** The settings view now on screen (Options keeps it here while attached). */
class PointSignal {
	static View settings;
}
