/*
 * Checks Utils helpers. padLeft adds spaces before the text up to the given width, and the file
 * helpers work with a bare file name that has no folder. Each file is deleted first, so the
 * read-back shows this write.
 */
package alroria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void padsOnTheLeft() {
		assertEquals("   ab", Utils.padLeft("ab", 5));
	}

	@Test
	public void writesAFileGivenByItsBareName() throws IOException {
		new File("bare.bin").delete();
		Utils.writeAllBytes("bare.bin", new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 1, 2 }, Utils.readAllBytes("bare.bin"));

		new File("bare.txt").delete();
		Utils.writeAllText("bare.txt", "text");
		assertEquals("text", Utils.readAllText("bare.txt").trim());
	}
}
