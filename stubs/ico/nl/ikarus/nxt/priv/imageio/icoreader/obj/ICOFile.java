package nl.ikarus.nxt.priv.imageio.icoreader.obj;

// Stand-in for the ICO reader library, which no registry serves: only what ChooseBook calls,
// the decoding handed to image4j.

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.stream.ImageInputStream;

import net.sf.image4j.codec.ico.ICODecoder;

public class ICOFile {

	private final List<BufferedImage> images;

	public ICOFile(ImageInputStream in) throws IOException {
		if (in == null)
			throw new IOException("No icon stream");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) > 0)
			bytes.write(buf, 0, len);
		in.close();
		images = ICODecoder.read(new ByteArrayInputStream(bytes.toByteArray()));
	}

	public Entry getEntry(int index) {
		return new Entry(images.get(index));
	}

	public static class Entry {
		private final BufferedImage image;

		Entry(BufferedImage image) {
			this.image = image;
		}

		public Entry getBitmap() {
			return this;
		}

		public Image getImage() throws IOException {
			return image;
		}
	}
}
