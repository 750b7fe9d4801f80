/*
 * Turns any Throwable into the XflagException subtype chosen by the subclass. It unwraps
 * RuntimeExceptions that have a cause, recursively, and returns an instance of the target class as
 * it is. Everything else goes to createException.
 */
package com.garnevo.skewer.exception;

public abstract class ConvertFromThrowable<T extends XflagException> {

    private final Class<T> exceptionClass;

    public ConvertFromThrowable(Class<T> exceptionClass) {
        this.exceptionClass = exceptionClass;
    }

    public T fromThrowable(Throwable cause) {
        if (cause instanceof RuntimeException && cause.getCause() != null) {
            return fromThrowable(cause.getCause());
        }
        if (exceptionClass.isAssignableFrom(cause.getClass())) {
            return (T) cause;
        }
        return createException(cause);
    }

    protected abstract T createException(Throwable cause);
}
