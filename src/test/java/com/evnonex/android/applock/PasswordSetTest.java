/*
 * Exercises the set-password screen in both of its modes: patterns drawn on the Lock9View stub,
 * and PINs tapped on the keypad after switching tabs, both through the Input helper. Each password
 * must be entered twice. When the two entries match, the value and its type are expected under
 * MyPreferences. The screen then starts email setup on a first-time set, or simply finishes when
 * opened without the flag. Short or mismatched entries must leave the "password" key absent and
 * start nothing.
 */
package com.evnonex.android.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import lock9.Lock9View;

@RunWith(RobolectricTestRunner.class)
public class PasswordSetTest {

    private PasswordSetActivity open(boolean firstTime) {
        // Only a first-time open gets the flagged intent. Otherwise an empty intent is passed, so
        // the activity finds the extra missing rather than set to false.
        Intent intent = new Intent().putExtra("FirstTimePWSet", firstTime);
        return Robolectric.buildActivity(PasswordSetActivity.class, firstTime ? intent : new Intent()).setup().get();
    }

    private SharedPreferences prefs(PasswordSetActivity activity) {
        return activity.getSharedPreferences("MyPreferences", 0);
    }

    @Test
    public void patternDrawnTwiceIsSavedAndLeadsToEmailSetup() {
        PasswordSetActivity activity = open(true);
        Lock9View lock9View = (Lock9View) activity.findViewById(R.id.lock_9_view);
        Input.draw(lock9View, "1235");
        // The first drawing only asks for a repeat; nothing is saved until the second drawing
        // matches it.
        assertEquals("Re-Draw Pattern", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        Input.draw(lock9View, "1235");
        assertEquals("1235", prefs(activity).getString("password", null));
        assertEquals("pwTypePattern", prefs(activity).getString("pwType", null));
        // On a first-time set, the next screen expected is EmailSetUpActivity.
        assertEquals(EmailSetUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortOrMismatchedPatternIsRefused() {
        PasswordSetActivity activity = open(true);
        Lock9View lock9View = (Lock9View) activity.findViewById(R.id.lock_9_view);
        // Three dots fall under the four-dot minimum and do not count as a first entry, which is
        // why the next two drawings are compared with each other.
        Input.draw(lock9View, "123");
        assertEquals("Connect at least 4 dots. Try again", ShadowToast.getTextOfLatestToast());
        Input.draw(lock9View, "1235");
        Input.draw(lock9View, "1236");
        assertEquals("Both Pattern did not match - Try again", ShadowToast.getTextOfLatestToast());
        // After a mismatch the prompt returns to the first step, so the next drawing starts a new
        // pair.
        assertEquals("Draw Pattern", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertFalse(prefs(activity).contains("password"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resetFromSettingsJustFinishes() {
        PasswordSetActivity activity = open(false);
        assertEquals("Reset Password", ((TextView) activity.findViewById(R.id.toolBarTitle)).getText().toString());
        Lock9View lock9View = (Lock9View) activity.findViewById(R.id.lock_9_view);
        Input.draw(lock9View, "7415");
        Input.draw(lock9View, "7415");
        assertEquals("7415", prefs(activity).getString("password", null));
        // Opened without the flag, the screen saves the new pattern and closes itself instead of
        // starting email setup.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private PasswordSetActivity openPinTab() {
        PasswordSetActivity activity = open(true);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Selecting the second tab switches to PIN entry. Idling the main looper lets the tab
        // change finish before any keys are tapped.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void pinEnteredTwiceIsSavedAndDeleteRemovesTheLastDigit() {
        PasswordSetActivity activity = openPinTab();
        // "x" stands for the delete key here. "129x34" enters 1, 2 and 9, deletes the 9, then
        // enters 3 and 4, leaving 1234 as the first PIN.
        Input.tap(activity.getWindow().getDecorView(), "129x34");
        // No confirm key is tapped: the fourth digit alone completes an entry and triggers this
        // prompt.
        assertEquals("Please confirm the Pin", ShadowToast.getTextOfLatestToast());
        Input.tap(activity.getWindow().getDecorView(), "1234");
        assertEquals("1234", prefs(activity).getString("password", null));
        assertEquals("pwTypePin", prefs(activity).getString("pwType", null));
        assertEquals(EmailSetUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mismatchedPinConfirmationStartsOver() {
        PasswordSetActivity activity = openPinTab();
        // Eight digits in a row: 1234 fills the first entry and 1243 the confirmation, which
        // differ, so both are thrown away.
        Input.tap(activity.getWindow().getDecorView(), "12341243");
        assertEquals("Confirm Pincode did not matched try again", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs(activity).contains("password"));
        // 5678 is again treated as a first entry and asks for confirmation, which shows that the
        // failed pair was fully cleared.
        Input.tap(activity.getWindow().getDecorView(), "5678");
        assertEquals("Please confirm the Pin", ShadowToast.getTextOfLatestToast());
        Input.tap(activity.getWindow().getDecorView(), "5678");
        assertEquals("5678", prefs(activity).getString("password", null));
    }
}
