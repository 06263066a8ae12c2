/*
 * Builds a multipart/form-data body in memory. Each addFormField or addFilePart call appends one
 * boundary-delimited part to a shared buffer. getBody appends the closing boundary to a copy, so
 * more parts can still be added and getBody called again. The header from getContentType must go
 * with the body so that the receiver learns the boundary.
 */
package cn.syvovio.chcare.core.webapi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * multipart/form-data 请求体：依次加入的文本字段和文件，由 ApiConstants 发送。
 */
public class MultipartFormRequest {
	private final String url;
	private final String charset;
	/**
	 * Taken from System.nanoTime, so each request instance usually gets a different boundary.
	 */
	private final String boundary = "----mhome" + System.nanoTime();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public MultipartFormRequest(String url, String charset) {
		this.url = url;
		this.charset = charset;
	}

	public String getUrl() {
		return url;
	}

	public void addFormField(String name, String value) {
		try {
			write("Content-Disposition: form-data; name=\"" + name + "\"\r\nContent-Type: text/plain; charset=" + charset + "\r\n\r\n" + value);
		} catch (IOException e) {
			// The IOException can come from an unknown charset name in write; here it is rethrown
			// unchecked, while addFilePart declares it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 读完并关闭 in。
	 */
	public void addFilePart(String name, String fileName, InputStream in) throws IOException {
		write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		try {
			byte[] buffer = new byte[8192];
			// Copies in 8192-byte chunks straight into the body, after the part header, until read
			// returns 0 or -1.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
		} finally {
			// Closes the stream even when reading fails, so the caller hands the stream over and
			// must not reuse it.
			in.close();
		}
	}

	public String getContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	public byte[] getBody() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] parts = body.toByteArray();
		all.write(parts, 0, parts.length);
		// Uses the platform default charset, unlike the parts; the boundary contains only ASCII,
		// so the bytes are the same.
		byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes();
		all.write(end, 0, end.length);
		return all.toByteArray();
	}

	private void write(String head) throws IOException {
		// Writes a CRLF before every part except the first, so each part's content is ended by the
		// next part or by the closing boundary. For example, two fields give --B, field1, CRLF--B,
		// field2, CRLF--B--.
		body.write(((body.size() > 0 ? "\r\n" : "") + "--" + boundary + "\r\n" + head).getBytes(charset));
	}
}
