package ee.elnonor.driver;

import android.graphics.Canvas;
import android.graphics.Paint;

class Symbols {
	static void draw(Canvas c, Paint pen, int code, float r) {}
}
