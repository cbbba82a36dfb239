package ee.elnonor.driver;

class Link {
	static Link host;
	RemoteWindow window;
}
