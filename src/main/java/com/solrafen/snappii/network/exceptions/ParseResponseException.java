/*
 * Client-side error for a response that could not be parsed. It keeps a class name alongside the
 * message and cause, readable through getClassName.
 */
package com.solrafen.snappii.network.exceptions;

public class ParseResponseException extends SnappiiClientException {
    private static final long serialVersionUID = -1649567124445492248L;
    private String className;

    public ParseResponseException(String className, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
