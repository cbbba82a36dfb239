/*
 * Checks that the view built by Options.create carries its heading. The check uses a depth-first
 * text search that TripTest and ScanTest also use to find buttons and menu rows.
 */
package ee.elnonor.driver;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * Returns the first TextView, in depth-first order, whose text contains the fragment, or null;
	 * matching on a fragment lets a row with extra text after its label match.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
		return null;
	}

	@Test public void settingsViewHoldsItsHeading() {
		View root = Options.create(RuntimeEnvironment.getApplication(), null);
		assertNotNull(find(root, "LIMIT    /    Настройки"));
	}
}
