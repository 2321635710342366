// Stand-in for the Facebook SDK (com.facebook.AccessToken). The sign-in service is not here, so no
// token is ever current.
package com.facebook;

public final class AccessToken {
    private final String token;
    private final String userId;
    private final boolean expired;

    public AccessToken(String token, String userId, boolean expired) {
        this.token = token;
        this.userId = userId;
        this.expired = expired;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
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
