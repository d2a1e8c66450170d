package com.fenvetra.ee.rest;

/**
 * A controller reply that could not be read.
 */
public class ResponseReadException extends Exception
{
    public ResponseReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
