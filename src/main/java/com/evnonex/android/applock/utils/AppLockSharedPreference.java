/*
 * Stores app-lock state in two private SharedPreferences files. "MyPreferences" holds a password
 * string and, under one key, a JSON array of package names. The lock-status file marks each locked
 * package by the presence of a key named after it, and also holds the package name saved at screen
 * off. One shared instance is handed out by getInstance. Each method opens its file from the given
 * Context, so no data is cached between calls.
 */
package com.evnonex.android.applock.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppLockSharedPreference {

    // singleton instance
    private static AppLockSharedPreference instance;
    /**
     * Key in "MyPreferences" whose value is a JSON array of strings, read back by
     * getLastPrefLocked.
     */
    private String LAST_PREFERENCE_KEY = "locked_app";

    // lock status preference
    private final String LOCK_PREFERENCE = "lockStatusPref";
    /**
     * Stored in the same file as the per-package lock keys, so a package named exactly this string
     * would share its key.
     */
    private final String LAST_APP_AT_SCREEN_OFF = "lastAppOnScreenOff";

    // private constructor
    private AppLockSharedPreference() {
        /* do nothing */
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static AppLockSharedPreference getInstance(){
        if(instance == null) {
            instance = new AppLockSharedPreference();
        }
        return instance;
    }


    // methods for last preference
    // check if last preference is present or not
    public boolean isLastPrefPresent(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", 0);
        return settings.contains(LAST_PREFERENCE_KEY);
    }

    /**
     * Returns null, not an empty set, when the key is absent. Otherwise it decodes the JSON array
     * into a HashSet, which drops repeats: ["a","b","a"] gives {a, b}.
     */
    public Set<String> getLastPrefLocked(Context context) {
        Set<String> lockedAppPackage = null;
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", 0);
        if(settings.contains(LAST_PREFERENCE_KEY)){
            String jsonLocked = settings.getString(LAST_PREFERENCE_KEY,null);
            Gson gson = new Gson();
            String[] lockedItems = gson.fromJson(jsonLocked,String[].class);
            lockedAppPackage = new HashSet<>(Arrays.asList(lockedItems));
        }
        return lockedAppPackage;
    }

    public void deleteLastPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", 0);
        settings.edit().remove(LAST_PREFERENCE_KEY).apply();
    }

    /**
     * Returns "" both when no password is stored and when an empty one is, so callers cannot tell
     * these apart.
     */
    public String getPassword(Context context) {
        SharedPreferences passwordPref = context.getSharedPreferences("MyPreferences", 0);
        if(passwordPref.contains("password")){
            return passwordPref.getString("password","");
        }
        else{
            return "";
        }
    }

    // methods for lock status preference
    public void setLockToApp(String pkgName, Context context){
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, 0);
        SharedPreferences.Editor editor = lockPref.edit();
        // Only the key's presence is checked by checkLockStatusOfApp, so the stored true value
        // itself is never read here.
        editor.putBoolean(pkgName, true);
        editor.apply();
    }

    public void setUnlockToApp(String pkgName, Context context){
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, 0);
        SharedPreferences.Editor editor = lockPref.edit();
        // Removing the key, rather than writing false, is what makes checkLockStatusOfApp report
        // the package as unlocked.
        editor.remove(pkgName);
        editor.apply();
    }

    public boolean checkLockStatusOfApp(String pkgName, Context context) {
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, 0);
        return lockPref.contains(pkgName);
    }

    public void storeLastAppOnScreenOff(String pkgName, Context context) {
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, 0);
        // commit() writes synchronously and returns whether it succeeded, unlike apply()
        // elsewhere, so the value is saved before this returns and the result can be logged.
        boolean isCommitSuccess = lockPref.edit().putString(LAST_APP_AT_SCREEN_OFF, pkgName).commit();
        Log.i("LOCKTEST", "store previous app " + isCommitSuccess);
    }

    public String getLastAppOnScreenOff(Context context) {
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, 0);
        // Gives "" when nothing was stored or after clearLastAppOnScreenOff has run.
        return lockPref.getString(LAST_APP_AT_SCREEN_OFF, "");
    }

    public void clearLastAppOnScreenOff(Context context) {
        SharedPreferences lockPref = context.getSharedPreferences(LOCK_PREFERENCE, 0);
        lockPref.edit().remove(LAST_APP_AT_SCREEN_OFF).apply();
    }


}
