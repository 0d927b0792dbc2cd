/*
 * No preferences are written before the test, so the launcher sees a fresh install. Any screen
 * that finishes during setup has handed on to the next one, and the loop builds that next screen
 * from the intent it was given. The loop stops at the first screen that stays up. print then walks
 * that screen's view tree depth first.
 */
package com.evnonex.android.applock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: resolves the MAIN/LAUNCHER activity from the
 * manifest through the PackageManager, starts it, follows the screens it hands on to, and prints
 * the one it shows. README: mvn -B -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOnAFreshInstallOpensSetPassword() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own manifest, so no other launcher activity
        // in the test environment can be chosen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        // The class is loaded by the name the manifest declares, so the test follows whichever
        // activity is the launcher rather than a fixed class.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        // If a finishing screen started nothing, next is null and getComponent() throws, which
        // ends the test.
        while (screen.isFinishing()) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        StringBuilder shown = new StringBuilder(screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView(), shown);
        System.out.println(shown);
        assertEquals(PasswordSetActivity.class, screen.getClass());
        assertEquals("Set Password", ((TextView) screen.findViewById(R.id.toolBarTitle)).getText().toString());
    }

    private static void print(View view, StringBuilder shown) {
        // A view that is not VISIBLE is skipped together with all of its children, so text inside
        // hidden containers is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with empty text are skipped so they add no empty brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
