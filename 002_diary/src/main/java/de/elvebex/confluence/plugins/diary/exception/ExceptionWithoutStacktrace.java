/*
 * Checked exception that carries a message but records no stack trace.
 */
package de.elvebex.confluence.plugins.diary.exception;

public class ExceptionWithoutStacktrace extends Exception {

    public ExceptionWithoutStacktrace(String message) {
        super(message, null, true, false);
    }

}
