/*
 * A checked exception that carries either a message or, through the second constructor, the
 * underlying failure as its cause.
 */
package com.torrozo.android.sdk.lib.exception;

/**
 * The SDK is not set up: no service key or URL, or a URL that cannot be built.
 */
public class InvalidSdkInitException extends Exception {
    public InvalidSdkInitException(String message) {
        super(message);
    }

    public InvalidSdkInitException(Exception cause) {
        super(cause);
    }
}
