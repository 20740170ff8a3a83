/*
 * A checked exception, so callers that build device-bound requests must handle a missing device
 * id.
 */
package com.torrozo.android.sdk.lib.exception;

/**
 * The device has no usable id to identify it to the server.
 */
public class InvalidImeiException extends Exception {
    public InvalidImeiException(String message) {
        super(message);
    }
}
