package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken: the signed-in user's token string and its expiry,
 * plus the process-wide current token that sign-in sets and log-out clears.
 */
public class AccessToken {
    /**
     * Kept only in memory, unlike the SDK, which persists the current token.
     */
    private static AccessToken current;

    private final String token;
    private final long expiresAt;

    public AccessToken(String token, long expiresAt) {
        this.token = token;
        this.expiresAt = expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
