// Stand-in for Crashlytics (not served): it keeps the user's email that crash reports would carry.
package com.crashlytics.android;

public class Crashlytics {
    private static volatile String userEmail;

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static String getUserEmail() {
        return userEmail;
    }
}
