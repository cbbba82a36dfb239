package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for an ELM327 OBD-II adapter on Bluetooth SPP (no car is connected here): reads the commands the app writes,
 * answers AT commands, PID 010D (speed, km/h) and 010C (rpm) from the values it is given, NO DATA to the rest, each
 * answer ending in the '>' prompt; echoes commands until ATE0, as the adapter does after ATZ.
 */
public class Elm327 implements Runnable {
	public volatile int speed, rpm;
	final InputStream commands; final OutputStream answers; boolean echo = true;

	public Elm327(InputStream commands, OutputStream answers, int speed, int rpm) { this.commands = commands; this.answers = answers; this.speed = speed; this.rpm = rpm; }

	public void run() {
		StringBuilder b = new StringBuilder(); int c;
		try {
			while ((c = commands.read()) >= 0) {
				if (c != '\r') { b.append((char) c); continue; }
				String command = b.toString().replace(" ", "").toUpperCase(); b.setLength(0); boolean echoed = echo;
				answers.write(((echoed ? command + "\r" : "") + answer(command) + "\r\r>").getBytes(StandardCharsets.US_ASCII)); answers.flush();
			}
		} catch (IOException e) { /* the app closed the link */ }
	}

	String answer(String command) {
		if (command.equals("ATZ")) { echo = true; return "ELM327 v1.5"; }
		if (command.equals("ATE0")) { echo = false; return "OK"; }
		if (command.startsWith("AT")) return "OK";
		if (command.equals("010D")) return String.format("41 0D %02X", Math.max(0, Math.min(255, speed)));
		if (command.equals("010C")) { int v = Math.max(0, rpm) * 4; return String.format("41 0C %02X %02X", v >> 8 & 255, v & 255); }
		return "NO DATA";
	}
}
