/*
 * Declares one app-scoped permission string constant, C2D_MESSAGE, for use from code.
 */
package com.evnonex.android.applock;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.evnonex.android.applock.permission.C2D_MESSAGE";
  }
}
