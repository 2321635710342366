// Stand-in for the Facebook SDK (com.facebook.AccessToken): the token of the signed-in account. The
// login stand-in sets the current token after a sign-in and clears it on logout.
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken;
    private final String token;
    private final String userId;
    private final boolean expired;

    public AccessToken(String token, String userId, boolean expired) {
        this.token = token;
        this.userId = userId;
        this.expired = expired;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
