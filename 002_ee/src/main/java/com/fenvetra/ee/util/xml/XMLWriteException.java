/*
 * A checked exception that carries the cause of a failed XML write together with its message.
 */
package com.fenvetra.ee.util.xml;

public class XMLWriteException extends Exception
{
    public XMLWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
