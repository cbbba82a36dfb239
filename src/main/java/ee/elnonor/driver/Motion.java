package ee.elnonor.driver;

class Motion {
	void clearBias() {}
}
