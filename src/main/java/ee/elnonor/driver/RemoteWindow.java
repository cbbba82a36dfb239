package ee.elnonor.driver;

/** The window on a host display (a car screen): no host display connects in this code, so nothing calls mode; forceFloat asks Trip for the widget. */
class RemoteWindow {
	static boolean forceFloat;
	void mode(boolean a, boolean b) {}
}
