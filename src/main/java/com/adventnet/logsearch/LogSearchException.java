package com.adventnet.logsearch;

/**
 * Checked exception thrown by the indexing and search APIs of this library.
 */
public class LogSearchException extends Exception {

	private static final long serialVersionUID = 1L;

	public LogSearchException(Throwable cause) {
		super(cause);
	}

	public LogSearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
