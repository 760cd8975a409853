/*
 * Checked exception for the app, with an optional message.
 */
package com.lorvodor.satfinder.prolite.exception;

public final class ProliteException extends Exception {

    public ProliteException() {
        super();
    }

    public ProliteException(String message) {
        super(message);
    }
}
