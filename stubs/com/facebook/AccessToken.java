// Stand-in for the Facebook SDK's AccessToken: the signed-in Facebook account. Signed out (null)
// until a test's own call sets one.
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;
    private final String userId;
    final String name;

    public AccessToken(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
