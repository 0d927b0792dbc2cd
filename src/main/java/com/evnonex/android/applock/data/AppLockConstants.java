/*
 * Holds the SharedPreferences file name and key strings shared by the lock screens, plus the
 * values stored under PASSWORD_TYPE that tell a PIN password from a pattern.
 */
package com.evnonex.android.applock.data;

public class AppLockConstants {

    // password type
    public static final String PASSWORD_TYPE = "pwType";
    public static final String PASSWORD_TYPE_PIN = "pwTypePin";
    public static final String PASSWORD_TYPE_PATTERN = "pwTypePattern";

    public static final String MyPREFERENCES = "MyPreferences";
    public static final String PASSWORD = "password";
    public static final String ACCOUNT_EMAIL = "acc_email";
    public static final String IS_LOGGED_IN = "isLoggedIn";
    public static final String IS_PASSWORD_SET = "is_password_set";

    public static final String FBADUNIT_ADID = "YOUR_FB_AD_UNIT_ID";
}
