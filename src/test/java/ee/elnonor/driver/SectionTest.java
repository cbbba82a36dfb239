/*
 * Writes the sample road base with one byte changed as roads.bin, then picks two points on the
 * street and checks the path's length, its allowed value and an encode–decode round trip. A point
 * off the road gives no pick, and a path from a pick to itself throws an exception with a message.
 */
package ee.elnonor.driver;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectionTest {
	@Test public void pathFollowsTheRoadAndSurvivesEncoding() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		byte[] one = MapUpdateTest.sample(); one[25] = (byte) 255; // no travel end→start
		try (FileOutputStream out = new FileOutputStream(new java.io.File(c.getFilesDir(), "roads.bin"))) { out.write(one); }
		Roads r = MapUpdate.local(c);
		// Each pick searches within 20 of the given longitude and latitude; the two points lie
		// about 0.001° of longitude apart on the same street.
		Section.Pick a = Section.pick(r, 24.75001, 59.43700, 20), b = Section.pick(r, 24.75099, 59.43701, 20);
		Section s = Section.path(r, a, b);
		assertEquals(56.6, s.length, 0.5);
		assertEquals(1, s.allowed);
		// Comparing the encoded strings checks the round trip without relying on equals for
		// Section.
		assertEquals(s.encode(), Section.decode(s.encode()).encode());
		assertNull(Section.pick(r, 24.76, 59.44, 20));
		try { Section.path(r, a, a); fail(); } catch (IllegalArgumentException e) { assertFalse(e.getMessage().isEmpty()); }
	}
}
