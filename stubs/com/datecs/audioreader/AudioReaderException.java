// Stand-in for the Datecs audio-jack reader SDK (a device): error reported by the reader with its
// status code. Called members only.
package com.datecs.audioreader;

public class AudioReaderException extends Exception {
	private final int statusCode;

	public AudioReaderException(int statusCode) {
		super("Reader status " + statusCode);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
