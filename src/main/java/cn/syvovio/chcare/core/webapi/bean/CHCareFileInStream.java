/*
 * Wraps a ByteArrayOutputStream fixed at construction. The getter returns that same stream, so
 * writes through it change this object's content.
 */
package cn.syvovio.chcare.core.webapi.bean;

import java.io.ByteArrayOutputStream;

/**
 * 接口下载的文件内容。
 */
public class CHCareFileInStream {
	private final ByteArrayOutputStream inputStream;

	public CHCareFileInStream(ByteArrayOutputStream inputStream) {
		this.inputStream = inputStream;
	}

	public ByteArrayOutputStream getInputStream() {
		return inputStream;
	}
}
