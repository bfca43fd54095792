/*
 * Collects static helpers for window placement and sizing, XML serialization, colour parsing, file
 * copying, reading and writing, hex and MD5 digests, version comparison, padding, error dialogs
 * and charset conversion. The helpers are independent except where they reuse each other:
 * overloads delegate to each other, MD5 builds on byteToHex, and setFrameSize ends with
 * centerPopup. Each helper handles failure in its own way. xmlToString and convertEncoding print a
 * stack trace and return null, copyfile logs the error and may end the application through
 * MySystem.exit, and the read and write methods throw IOException to the caller.
 */
package alroria.util;

import alroria.system.MySystem;
import alroria.webservices.AuthenticationResult;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

public class Utils {

	public static void centerPopup(JFrame frame) {
		frame.setLocationRelativeTo(null);
	}

	public static void centerPopup(JDialog frame) {
		frame.setLocationRelativeTo(null);
	}

	/**
	 * Centers the shell using the AWT screen size; e.g. a 1920x1080 screen and a 400x300 shell
	 * give the location (760, 390).
	 */
	public static void centerPopup(Shell shell) {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		shell.setLocation((screenSize.width - shell.getSize().x) / 2,
				(screenSize.height - shell.getSize().y) / 2);
	}
	public static void setFrameSize(final JFrame frame, Dimension size){
		setFrameSize(frame, size, true);
	}
	/**
	 * Treats size as the wanted content area. A throwaway packed JFrame supplies the window border
	 * insets, which are added to size. The frame is then sized, shown, locked against resizing and
	 * optionally centered. E.g. insets of 8 left, 8 right, 31 top and 8 bottom with a size of
	 * 800x600 give 816x639.
	 */
	public static void setFrameSize(final JFrame frame, final Dimension size, final boolean center) {
		JFrame tmpF = new JFrame();
		tmpF.pack();
		final Insets inset = tmpF.getInsets();
		int widthA = inset.left + inset.right + size.width;
		int heightA = inset.top + inset.bottom + size.height;
		// These two checks keep the result no smaller than size if the insets sum to less than
		// zero or the addition overflows.
		if (widthA < size.width) {
			widthA = size.width;
		}
		if (heightA < size.height) {
			heightA = size.height;
		}
		// The temporary frame is disposed once its insets have been read, so it leaves no window
		// resources behind.
		tmpF.dispose();
		frame.setSize(new Dimension(widthA, heightA));
		frame.setVisible(true);
		frame.setResizable(false);
		if (center) {
			centerPopup(frame);
		}
	}

	/**
	 * Writes the node without an XML declaration. Returns null after printing the stack trace if
	 * the transformer cannot be created or the transform fails.
	 */
	public static String xmlToString(Node xmlNode) {
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(xmlNode), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the first six hex digits after removing every '#', e.g. "#1A2B3C" gives (26, 43, 60).
	 * A shorter string throws StringIndexOutOfBoundsException, and a non-hex digit throws
	 * NumberFormatException.
	 */
	public static RGB htmlColor2RGB(String htmlColor) {
		htmlColor = htmlColor.replace("#", "");
		int r = Integer.valueOf(htmlColor.substring(0, 2), 16);
		int g = Integer.valueOf(htmlColor.substring(2, 4), 16);
		int b = Integer.valueOf(htmlColor.substring(4, 6), 16);
		return new RGB(r, g, b);
	}

	/**
	 * Copies in 1 KB chunks. A missing source file or a target that cannot be opened ends the
	 * whole application through MySystem.exit(0), while any other I/O error is only logged.
	 */
	public static void copyfile(String srFile, String dtFile) {
		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			// For Overwrite the file.
			try (InputStream in = new FileInputStream(f1); OutputStream out = new FileOutputStream(f2)) {
				byte[] buf = new byte[1024];
				int len;
				// The loop ends when read returns -1 at the end of the file.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (FileNotFoundException ex) {
			MySystem.out.println(ex.getMessage() + " in the specified directory.");
			MySystem.exit(0);
		} catch (IOException e) {
			MySystem.out.println(e.getMessage());
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits. A negative byte is moved into the range 0 to
	 * 255 by adding 256, and a value below 16 gets a leading zero, so byte -1 gives "ff" and byte
	 * 10 gives "0a".
	 */
	public static String byteToHex(byte bytemessage[]) {
		StringBuffer buf = new StringBuffer();
		for (int offset = 0; offset < bytemessage.length; offset++) {
			int i;
			i = bytemessage[offset];
			if (i < 0)
				i += 256;
			if (i < 16)
				buf.append("0");
			buf.append(Integer.toHexString(i));
		}
		return buf.toString();
	}

	// MD5 as lowercase hex; returns the input unchanged on failure
	public static String MD5(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte bytemessage[] = new byte[32];
			// The text is hashed as UTF-8 bytes, so the same string gives the same 32-character
			// hex result whatever the platform charset is.
			byte[] btInput = message.getBytes("UTF-8");
			md.update(btInput, 0, btInput.length);
			bytemessage = md.digest();
			String result = byteToHex(bytemessage);
			return result;
		} catch (Exception e) {
			return message;
		}
	}

	/**
	 * Compares the numbers of two versions one by one, so "1.10" is above "1.9"; a missing number
	 * counts as 0 and anything that is not a digit only separates them ("2.1.9.57700 LIN").
	 */
	public static int compareVersions(String version1, String version2) {
		// Splitting on runs of non-digits leaves an empty first element when the string starts
		// with a non-digit, e.g. "v2.1" gives ["", "2", "1"]. The isEmpty checks read that element
		// as 0, so "v2.1" compares below "2.1". "1.10" against "1.9" differs at index 1 (10 > 9)
		// and returns a positive value.
		String[] numbers1 = version1.split("\\D+");
		String[] numbers2 = version2.split("\\D+");
		for (int i = 0; i < Math.max(numbers1.length, numbers2.length); i++) {
			// A digit run beyond the long range makes Long.parseLong throw NumberFormatException.
			long number1 = i < numbers1.length && !numbers1[i].isEmpty() ? Long.parseLong(numbers1[i]) : 0;
			long number2 = i < numbers2.length && !numbers2[i].isEmpty() ? Long.parseLong(numbers2[i]) : 0;
			if (number1 != number2)
				return Long.compare(number1, number2);
		}
		// Reached when every position matches, e.g. "1.0" against "1", or "2.1.9.57700 LIN"
		// against "2.1.9.57700".
		return 0;
	}

	// convert the Integer to HEX
	public static String intToHex(int n) {
		// call toHexString to convert
		return Integer.toHexString(n & 0xff);
	}

	/**
	 * Left-justifies s by adding spaces on the right up to width n, e.g. padRight("ab", 5) gives
	 * "ab   ". A string already at least n long is returned unchanged.
	 */
	public static String padRight(String s, int n) {
		return String.format("%1$-" + n + "s", s);
	}

	/**
	 * Right-justifies s with leading spaces, e.g. padLeft("ab", 5) gives "   ab".
	 */
	public static String padLeft(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}

	public static String readAllText(String filePath) throws IOException {
		return readAllText(new File(filePath));
	}

	/**
	 * Creates any missing parent directories and the file, then replaces the whole content with
	 * text in the platform default charset. An IOException while writing reaches the caller, while
	 * one raised while closing the writer is ignored.
	 */
	public static void writeAllText(String filePath, String text) throws IOException {
		File file = null;
		OutputStreamWriter out = null;
		try {
			file = new File(filePath);
			if(!file.exists()) {
				file.getAbsoluteFile().getParentFile().mkdirs();
				file.createNewFile();
			}
			out = new OutputStreamWriter(new FileOutputStream(file));
			out.write(text);
			out.flush();
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Reads line by line in the platform default charset and appends the system line separator
	 * after every line. As a result, "\r\n" endings become the local separator, and a last line
	 * with no newline gains one.
	 */
	public static String readAllText(File file) throws IOException {
		StringBuffer fileContents = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;

			while ((line = reader.readLine()) != null) {
				fileContents.append(line).append(System.getProperty("line.separator"));
			}
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
			}
		}

		return fileContents.toString();
	}

	static public byte[] readAllBytes(String filePath) throws IOException {
		return readAllBytes(new File(filePath));
	}

	/**
	 * Sizes the buffer from file.length() and keeps reading, because a single read may return
	 * fewer bytes than asked. If the stream ends before the buffer is full, an IOException is
	 * thrown. Bytes added to the file after its length was taken are not read.
	 */
	static public byte[] readAllBytes(File file) throws IOException {
		try (InputStream is = new FileInputStream(file)) {

			// Because of the int cast, the buffer size is right only for files shorter than
			// Integer.MAX_VALUE bytes.
			byte[] data = new byte[(int) file.length()];

			int offset = 0;
			int numRead = 0;
			while (offset < data.length
					&& (numRead = is.read(data, offset, data.length - offset)) >= 0) {
				offset += numRead;
			}

			if (offset < data.length) {
				throw new IOException("Could not completely read file "
						+ file.getName());
			}

			return data;
		}
	}

	/**
	 * Works like writeAllText but writes raw bytes: it creates missing directories and replaces
	 * any existing content.
	 */
	static public void writeAllBytes(String filePath, byte[] bytes) throws IOException {
		FileOutputStream out = null;
		File file = null;
		try {
			file = new File(filePath);
			if(!file.exists()) {
				file.getAbsoluteFile().getParentFile().mkdirs();
				file.createNewFile();
			}
			out = new FileOutputStream(file);
			out.write(bytes);
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
			}
		}
	}
	
	/**
	 * Shows the result's message in a dialog titled with its numeric code, e.g. "Error (100)" for
	 * InvalidUserNameOrPassword. The call blocks until the dialog is closed.
	 */
	public static void ShowMessage(AuthenticationResult result){
		JOptionPane.showMessageDialog(null,result.message,"Error ("+result.value+")",JOptionPane.INFORMATION_MESSAGE);
	}
	
	  /**
	   * Encodes data in sourceCode, decodes those bytes strictly back into characters, encodes
	   * them in targetCode and builds a String by reading the bytes as targetCode. A character
	   * that targetCode cannot encode makes the encoder throw, so the method prints the stack
	   * trace and returns null.
	   */
	  public static String convertEncoding(String data, String sourceCode, String targetCode)
	  {
	    Charset charset = Charset.forName(sourceCode);
	    CharsetDecoder decoder = charset.newDecoder();
	    ByteBuffer bbuf = ByteBuffer.wrap(data.getBytes(charset));
	    CharBuffer cbuf = null;
	    CharsetEncoder encoder = Charset.forName(targetCode).newEncoder();
	    try {
	      cbuf = decoder.decode(bbuf);
	      bbuf = encoder.encode(cbuf);
	      // bbuf.array() can be longer than the encoded data and so can end in zero bytes. trim()
	      // removes these, together with any leading or trailing whitespace.
	      return new String(bbuf.array(), targetCode).trim();
	    } catch (CharacterCodingException e) {
	      e.printStackTrace();
	    } catch (UnsupportedEncodingException e) {
	      e.printStackTrace();
	    }
	    return null;
	  }
}
