/*
 * Road segment bytes, their tile keys and each tile's start offset.
 */
package ee.elnonor.driver;

import java.nio.ByteBuffer;

class Roads {
	ByteBuffer data; int[] keys; int[] offset;
}
