/*
 * Reads a whole InputStream as UTF-8 text into one String.
 */
package cn.syvovio.chcare.core.webapi.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamReader {
	/**
	 * Returns null, not an empty string, when the stream yields no characters; the reader, and
	 * with it the stream, is closed afterwards, and a failure on close is only printed.
	 */
	public static String readToString(InputStream inputStream) throws IOException {
		InputStreamReader isReader = null;
		String data = null;
		try {
			isReader = new InputStreamReader(new BufferedInputStream(inputStream), "UTF-8");
			StringBuilder buffer = new StringBuilder();
			int len = 0;
			char[] c = new char[1024];
			// Appends only len characters, since a read may fill the 1024-char buffer partly.
			while ((len = isReader.read(c)) != -1) {
				  buffer.append(c, 0, len);
			}
			if (buffer.length() > 0) {
				data = buffer.toString();
			}
		} finally {
			if (isReader != null) {
				try {
					isReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}
}
