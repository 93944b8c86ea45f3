package com.evbetia.collector.transfer;

import java.io.OutputStream;

/**
 * Describes how report data is encoded for upload: the stream class that encodes it, and the names
 * sent with it. The stream class needs a public constructor taking the target OutputStream.
 */
public abstract class ReportPayloadHandler {

	/**
	 * Payload encodings, sent by name as the "fmt" query parameter.
	 */
	public enum PayloadType {
		GZIP
	}

	private final PayloadType type;
	private final String contentType;
	private final String contentEncoding;
	private final Class<? extends OutputStream> outputStream;

	protected ReportPayloadHandler(PayloadType type, String contentType, String contentEncoding, Class<? extends OutputStream> outputStream) {
		this.type = type;
		this.contentType = contentType;
		this.contentEncoding = contentEncoding;
		this.outputStream = outputStream;
	}

	public PayloadType getType() {
		return type;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public Class<? extends OutputStream> getOutputStream() {
		return outputStream;
	}
}
