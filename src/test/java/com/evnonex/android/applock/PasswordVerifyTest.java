/*
 * Tests the lock screen when it is opened as the launcher with an e-mail address, a password type
 * and a password already saved. launch commits those values before the activity is built, so its
 * setup reads them. A correct entry must start HomeActivity and finish the lock screen. The
 * lockout tests make five wrong entries, then advance the main looper's clock by thirty seconds so
 * the count-down completes and input is accepted again.
 */
package com.evnonex.android.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import lock9.Lock9View;

/**
 * The launcher screen with a password and an e-mail saved. Each test that enters wrong passwords
 * sits out the count-down, since the wrong-entry count is kept across screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordVerifyTest {

    private PasswordVerifyActivity launch(String type, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit()
                .putString("acc_email", "owner@mail.example").putString("pwType", type)
                .putString("password", password).commit();
        // The intent matches a start from the home screen, not one from inside the app.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(PasswordVerifyActivity.class, intent).setup().get();
    }

    private static void assertOpensHome(PasswordVerifyActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Finishing takes the lock screen out of the back stack once Home has been started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rightPatternOpensHome() {
        PasswordVerifyActivity activity = launch("pwTypePattern", "14789");
        Input.draw((Lock9View) activity.findViewById(R.id.lock_9_view), "14789");
        assertOpensHome(activity);
    }

    @Test
    public void fiveWrongPatternsLockInputForThirtySeconds() {
        PasswordVerifyActivity activity = launch("pwTypePattern", "14789");
        Lock9View lock9View = (Lock9View) activity.findViewById(R.id.lock_9_view);
        Input.draw(lock9View, "1234");
        assertEquals("Wrong Pattern Try Again", ShadowToast.getTextOfLatestToast());
        // The first wrong pattern shows the plain retry toast; these four more make five in all,
        // and the fifth shows the lockout message.
        for (int i = 0; i < 4; i++) {
            Input.draw(lock9View, "1234");
        }
        assertEquals("5 times wrong Pattern", ShadowToast.getTextOfLatestToast());
        // While locked out, even the correct pattern starts nothing.
        Input.draw(lock9View, "14789");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Advances the paused looper's clock by the full thirty seconds so the count-down's final
        // tick has run and its text reads "Now try again".
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("Now try again", ((TextView) activity.findViewById(R.id.textViewCount)).getText().toString());
        Input.draw(lock9View, "14789");
        assertOpensHome(activity);
    }

    @Test
    public void pinIsCheckedAndFiveWrongOnesLockTheKeypad() {
        PasswordVerifyActivity activity = launch("pwTypePin", "2580");
        View screen = activity.getWindow().getDecorView();
        Input.tap(screen, "1111");
        assertEquals("Pincode did not matched", ShadowToast.getTextOfLatestToast());
        // Sixteen ones make four more four-digit entries, so together with the first wrong PIN the
        // count reaches five.
        Input.tap(screen, "1111111111111111");
        assertEquals("5 times wrong pincode", ShadowToast.getTextOfLatestToast());
        Input.tap(screen, "2580");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same thirty-second wait ends the keypad lockout, after which the correct PIN opens
        // Home.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Input.tap(screen, "2580");
        assertOpensHome(activity);
    }
}
