/*
 * Downloads the road base from a local HTTP server through the settings button, and checks that a
 * failed download or a truncated file never replaces a good base.
 */
package ee.elnonor.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapUpdateTest {
	/* One tile near 59.437 N 24.75 E holding one 50 km/h segment. */
	static byte[] sample() {
		// Four ints, four shorts and two bytes: 16 + 8 + 2 = 26 bytes, the length the server
		// sends.
		return ByteBuffer.allocate(26).putInt(1).putInt(24755943).putInt(0).putInt(10)
			.putShort((short) 0).putShort((short) 700).putShort((short) 100).putShort((short) 700).put((byte) 50).put((byte) 50).array();
	}

	static void download(Main main) throws Exception {
		OptionsTest.find(main.getWindow().getDecorView(), "Загрузить базу").performClick();
		while (MapUpdate.running) Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void downloadFromSettingsLoadsTheBaseAndAFailureKeepsIt() throws Exception {
		// Port 0 lets the system choose a free port, which is then written into mapUrl.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/roads.bin", x -> { x.sendResponseHeaders(200, 26); x.getResponseBody().write(sample()); x.close(); });
		server.start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.p.edit().putString("mapUrl", "http://localhost:" + server.getAddress().getPort() + "/roads.bin").commit();
		download(main);
		assertTrue(Home.status.getText().toString().endsWith("База загружена ✓"));
		assertEquals(24755943, MapUpdate.local(main).keys[0]);
		server.stop(0);
		// The server is stopped, so this attempt fails, yet the base loaded before must still be
		// readable.
		download(main);
		assertTrue(Home.status.getText().toString().contains("Ошибка загрузки базы"));
		assertNotNull(MapUpdate.local(main));
	}

	@Test public void brokenFileReadsAsNoBase() throws Exception {
		Context c = Robolectric.buildActivity(Main.class).get();
		assertNull(MapUpdate.local(c));
		// Cut to 21 of 26 bytes, the file must read as no base at all rather than half a base.
		byte[] broken = java.util.Arrays.copyOf(sample(), 21);
		try (FileOutputStream out = new FileOutputStream(new File(c.getFilesDir(), "roads.bin"))) { out.write(broken); }
		assertNull(MapUpdate.local(c));
	}
}
