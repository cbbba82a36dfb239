package ee.elnonor.driver;

/** One saved mark: time;lat;lon;course;label;accuracy, then optionally ;state;source;screen;section. */
class Mark {
	static final String[] states = {"Черновик", "В LIMIT", "Очередь OSM"};
	String raw, label, screen = "", accuracy; long time; double lat, lon; int dir, state, source; Section section;
	Mark(String raw) {
		this.raw = raw; String[] f = raw.split(";", -1);
		time = Long.parseLong(f[0]); lat = Double.parseDouble(f[1]); lon = Double.parseDouble(f[2]); dir = Integer.parseInt(f[3]); label = f[4]; accuracy = f[5];
		if (f.length > 6) { state = Integer.parseInt(f[6]); source = Integer.parseInt(f[7]); screen = f[8]; section = f[9].isEmpty() ? null : Section.decode(f[9]); }
	}
	String encode() { return time + ";" + lat + ";" + lon + ";" + dir + ";" + label + ";" + accuracy + ";" + state + ";" + source + ";" + screen + ";" + (section == null ? "" : section.encode()); }
	String title() { return section == null ? label : label + " · участок " + Math.round(section.length) + " м"; }
	String date() { return new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.ROOT).format(new java.util.Date(time)); }
}
