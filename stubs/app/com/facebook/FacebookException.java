package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException: a failed sign-in or Graph request.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
