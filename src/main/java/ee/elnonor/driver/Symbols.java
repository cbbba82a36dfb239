package ee.elnonor.driver;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** Badge symbols for the object marks (QuickChoice codes 12–17): one solid shape each, in its own colour. */
class Symbols {
	static void draw(Canvas c, Paint pen, int code, float r) {
		pen.setStyle(Paint.Style.FILL);
		switch (code) {
			case 12: pen.setColor(0xFF2E7D32); c.drawRoundRect(-r * .5f, -r * .9f, r * .5f, r * .9f, r * .3f, r * .3f, pen); break; // traffic light
			case 13: pen.setColor(0xFF6D4C41); c.drawOval(-r * .9f, -r * .55f, r * .9f, r * .55f, pen); break; // pothole
			case 14: pen.setColor(0xFFEF6C00); c.drawArc(-r * .9f, -r * .6f, r * .9f, r * 1.2f, 180, 180, true, pen); break; // speed bump
			case 15: pen.setColor(0xFF1565C0); c.drawRect(-r * .75f, -r * .75f, r * .75f, r * .75f, pen); break; // crossing
			case 16: { pen.setColor(0xFFF9A825); Path p = new Path(); p.moveTo(0, -r * .9f); p.lineTo(r * .9f, r * .7f); p.lineTo(-r * .9f, r * .7f); p.close(); c.drawPath(p, pen); break; } // temporary sign
			default: { pen.setColor(0xFF00897B); Path p = new Path(); p.moveTo(0, -r); p.lineTo(r, 0); p.lineTo(0, r); p.lineTo(-r, 0); p.close(); c.drawPath(p, pen); } // living zone
		}
	}
}
