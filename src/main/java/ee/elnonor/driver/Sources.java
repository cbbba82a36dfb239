package ee.elnonor.driver;

class Sources {
	static final String[] modes = {"", "", "", "", "", ""}, cars = {}, tools = {};
}
