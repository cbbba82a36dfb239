package ee.elnonor.driver;

/** The speed sources (Bus.apply 0–5), car models (10+) and TyreSense tools (20+) offered in the settings. */
class Sources {
	static final String[] modes = {"GPS", "OBD → GPS", "CAN → GPS", "ABS → GPS", "Только OBD", "Только GPS"},
		cars = {"Toyota / Lexus", "VW / Škoda / Audi", "Ford", "Другая модель"},
		tools = {"Обучение по шинам", "Сбросить обучение шин"};
}
