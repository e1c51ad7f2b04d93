package com.hc360.secret;

/**
 * Stand-in of the secret library's exception (the library can't be had here).
 */
public class SecretException extends Exception {
	private static final long serialVersionUID = 1L;

	public SecretException(Throwable cause) {
		super(cause);
	}
}
