package ee.elnonor.driver;

/** The link to a host display; none connects in this code, so host stays null. */
class Link {
	static Link host;
	RemoteWindow window;
}
