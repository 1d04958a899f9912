package com.solvolia.ch.drm.tokenGenerator.api;

/**
 * Thrown when a token cannot be generated.
 */
public class TokenGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
