package ee.elnonor.driver;

import android.view.MotionEvent;
import android.widget.Button;

/** Runs the action once the button has been held for 3 s; an earlier release cancels it. */
class Hold {
	Hold(final Button b, final Runnable action) {
		b.setOnTouchListener((v, e) -> {
			if (e.getAction() == MotionEvent.ACTION_DOWN) { v.setPressed(true); v.postDelayed(action, 3000); }
			else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) { v.setPressed(false); v.removeCallbacks(action); }
			return true;
		});
	}
}
