package com.solvolia.ch.rps.utils.cookie;

/**
 * This exception is thrown on Cookie Manager API call failure.
 * 
 */
public class CookieManagerException extends Exception {

    /**
     * Generated serial UID.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Creates a new exception with a default (<code>null</code>) message and no cause.
     */
    public CookieManagerException() {
    }

    /**
     * Creates a new exception with a specified cause and a detail message of <code>(cause==null ? null :
     * cause.toString())</code> (which typically contains the class and detail message of <code>cause</code>).
     * 
     * @param throwable
     *        the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <code>null</code>
     *        value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public CookieManagerException( Throwable throwable ) {
        super(throwable);
    }

    /**
     * Creates a new exception with the specified detail message.
     * 
     * @param message
     *        the detail message. The detail message is saved for later retrieval by the {@link #getMessage()} method.
     */
    public CookieManagerException( String message ) {
        // This is a checked exception. Every constructor delegates straight to Exception and adds
        // no state, so only the message and cause reach callers.
        super(message);
    }

    /**
     * Creates a new exception with the specified detail message and cause.
     * <p>
     * Note that the detail message associated with <code>cause</code> is <i>not</i> automatically incorporated into
     * this exception's detail message.
     * 
     * @param message
     *        the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
     * @param throwable
     *        the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <code>null</code>
     *        value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public CookieManagerException( String message, Throwable throwable ) {
        super(message, throwable);
    }

}
