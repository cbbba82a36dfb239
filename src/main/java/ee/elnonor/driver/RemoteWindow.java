package ee.elnonor.driver;

class RemoteWindow {
	static boolean forceFloat;
	void mode(boolean a, boolean b) {}
}
