package com.solvolia.ch.utils.crypto;

/**
 * This exception is thrown when a crypto utility fails to encrypt, decrypt, sign, verify or
 * create its keys.
 */
public class CryptoException extends Exception {

    /**
     * Generated serial UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new exception with the specified detail message.
     *
     * @param message the detail message.
     */
    public CryptoException( String message ) {
        super(message);
    }

    /**
     * Creates a new exception with the specified detail message and cause.
     *
     * @param message the detail message.
     * @param throwable the cause.
     */
    public CryptoException( String message, Throwable throwable ) {
        super(message, throwable);
    }

    /**
     * Creates a new exception with the specified cause.
     *
     * @param throwable the cause.
     */
    public CryptoException( Throwable throwable ) {
        super(throwable);
    }
}
