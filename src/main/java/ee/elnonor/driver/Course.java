package ee.elnonor.driver;

/** Map rotation in degrees clockwise from north; turns screen offsets back into map offsets. */
class Course {
	float angle;
	void turn(float a) { angle = ((a % 360) + 360) % 360; }
	/* The map is drawn rotated by -angle, so a screen offset is turned back by +angle. */
	float east(float x, float y) { double r = Math.toRadians(angle); return (float) (x * Math.cos(r) - y * Math.sin(r)); }
	float down(float x, float y) { double r = Math.toRadians(angle); return (float) (x * Math.sin(r) + y * Math.cos(r)); }
}
