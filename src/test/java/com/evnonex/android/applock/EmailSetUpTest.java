/*
 * Drives EmailSetUpActivity through its text field and save button under Robolectric. The first
 * test covers the first-run path: the field is prefilled from a device account, an invalid address
 * is rejected, and a valid one is stored under acc_email in MyPreferences before HomeActivity
 * starts. The second covers the path opened with the isEmailSettings extra: it shows the stored
 * address, saves the new one and finishes without starting anything.
 */
package com.evnonex.android.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailSetUpTest {

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views exist and clicks work.
     */
    private EmailSetUpActivity open(Intent intent) {
        return Robolectric.buildActivity(EmailSetUpActivity.class, intent).setup().get();
    }

    /**
     * Types into the field, then clicks save, the same order a user follows.
     */
    private void save(EmailSetUpActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.editText)).setText(email);
        activity.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void prefilledFromGoogleAccountAndValidAddressIsSavedThenHomeOpens() {
        // Registers an account of type "com.google" on the shadow AccountManager; the assertion
        // below expects its name in the field.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("owner@gmail.com", "com.google"));
        EmailSetUpActivity activity = open(new Intent());
        assertEquals("owner@gmail.com", ((EditText) activity.findViewById(R.id.editText)).getText().toString());

        save(activity, "not an address");
        assertEquals("Invalid email id", ShadowToast.getTextOfLatestToast());
        // Checks contains rather than a value, so writing anything under the key on an invalid
        // address would fail the test.
        assertFalse(activity.getSharedPreferences("MyPreferences", 0).contains("acc_email"));

        save(activity, "me@mail.example");
        assertEquals("me@mail.example", activity.getSharedPreferences("MyPreferences", 0).getString("acc_email", null));
        // getNextStartedActivity returns the intent passed to startActivity, so the test can read
        // its target class.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fromSettingsTheSavedAddressIsShownAndSavingJustFinishes() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("owner@gmail.com", "com.google"));
        // commit() writes synchronously, so the stored address is in place before the activity
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit().putString("acc_email", "old@mail.example").commit();
        EmailSetUpActivity activity = open(new Intent().putExtra("isEmailSettings", true));
        // The stored address wins over the device account's name when the extra is set.
        assertEquals("old@mail.example", ((EditText) activity.findViewById(R.id.editText)).getText().toString());

        save(activity, "new@mail.example");
        assertEquals("new@mail.example", activity.getSharedPreferences("MyPreferences", 0).getString("acc_email", null));
        assertTrue(activity.isFinishing());
        // null means no activity was started after saving.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
