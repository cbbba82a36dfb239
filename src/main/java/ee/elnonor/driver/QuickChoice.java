package ee.elnonor.driver;

/** The quick bar's choices: 0–11 speed labels 10…120 km/h, 12–17 objects that Atlas.markAt offers too. */
class QuickChoice {
	static final String[] objects = {"Светофор", "Выбоина", "Лежачий полицейский", "Пешеходный переход", "Временный знак", "Жилая зона"};
	static String label(int id) { return id < 12 ? (id + 1) * 10 + " км/ч" : objects[id - 12]; }
	/* 30, 50 and 90 km/h are on until chosen otherwise. */
	static boolean defaultOn(int id) { return id == 2 || id == 4 || id == 8; }
}
