package com.solvolia.ch.drm.tokenGenerator.api;

/**
 * Thrown when token input, configuration or a token to parse is invalid, with the reason why.
 */
public class TokenProcessingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum Reason {
		InvalidInputParameter,
		InternalError
	}

	private final Reason reason;

	public TokenProcessingException(Reason reason, String message) {
		super(message);
		this.reason = reason;
	}

	public TokenProcessingException(Reason reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
