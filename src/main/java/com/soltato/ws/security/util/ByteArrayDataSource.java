/*
 * Read-only DataSource that serves an in-memory byte array as attachment content.
 */
package com.soltato.ws.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * 바이트 배열을 내용으로 하는 첨부용 DataSource (형식이 없으면 application/octet-stream)
 */
public class ByteArrayDataSource implements DataSource {
	private final byte[] data;
	private final String contentType;

	public ByteArrayDataSource(byte[] data, String contentType) {
		// The array is kept as given, not copied, so later changes by the caller show up in new
		// streams.
		this.data = data;
		this.contentType = contentType == null ? "application/octet-stream" : contentType;
	}

	public InputStream getInputStream() {
		// Each call starts a new stream at offset 0, so the content can be read any number of
		// times.
		return new ByteArrayInputStream(data);
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("read-only data source");
	}

	public String getContentType() {
		return contentType;
	}

	public String getName() {
		return "ByteArrayDataSource";
	}
}
