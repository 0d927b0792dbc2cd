/*
 * Drives account recovery end to end against a GreenMail SMTP server that the rule starts fresh
 * for each test, so mail from one test never shows up in another. The @Before step points outgoing
 * mail at that server and saves a pattern type and a recovery address, so every screen built
 * afterwards sees an account that can be recovered. Each test then starts the recovery mail,
 * either from the forgot-password screen or by calling the mail service directly. mailedCode reads
 * the four-digit code out of the newest message, and the test types that code or a wrong one back
 * in.
 */
package com.evnonex.android.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnonex.android.applock.services.RecoveryMail;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

/** Recovery mail through a real SMTP server (GreenMail) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

    @Before
    public void pointMailAtGreenMail() {
        // Only the port is set because the BackgroundMail stub reads mail.smtp.port from here and
        // falls back to localhost for the host, which is where GreenMail's test setup listens.
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        System.setProperty("mail.smtp.user", "recovery@mail.example");
        System.setProperty("mail.smtp.password", "recovery-secret");
        // Gives GreenMail an account whose login matches the user and password in the system
        // properties above, so the sender's credentials belong to a known user.
        greenMail.setUser("recovery@mail.example", "recovery-secret");
        // commit() writes synchronously, unlike apply(), so activities built right after this
        // method already read the recovery address and the pattern type.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit()
                .putString("acc_email", "owner@mail.example").putString("pwType", "pwTypePattern").commit();
    }

    /**
     * Waits up to five seconds for at least one message because the send may finish on another
     * thread. It then checks the recipient and the sender and returns the four digits after
     * "recovery code". For example, a body containing "recovery code 4821" gives "4821". Taking
     * the last received message means a later request reads the newest code. If the body has no
     * code, find() fails the assertion before group(1) is reached.
     */
    private String mailedCode() throws Exception {
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[greenMail.getReceivedMessages().length - 1];
        assertEquals("owner@mail.example", mail.getAllRecipients()[0].toString());
        assertEquals("recovery@mail.example", mail.getFrom()[0].toString());
        Matcher code = Pattern.compile("recovery code (\\d{4})").matcher(GreenMailUtil.getBody(mail));
        assertTrue(code.find());
        return code.group(1);
    }

    /**
     * Reaches the forgot-password screen the way a user does, through the verify screen's menu. It
     * builds that screen with the exact intent that was started, so any extras it carries reach
     * ForgotPasswordActivity.
     */
    private ForgotPasswordActivity openFromForgotMenu() {
        PasswordVerifyActivity verify = Robolectric.buildActivity(PasswordVerifyActivity.class).setup().get();
        shadowOf(verify).clickMenuItem(R.id.menu_forgot);
        Intent forgot = shadowOf(verify).getNextStartedActivity();
        return Robolectric.buildActivity(ForgotPasswordActivity.class, forgot).setup().get();
    }

    @Test
    public void mailedCodeOpensSetPassword() throws Exception {
        ForgotPasswordActivity activity = openFromForgotMenu();
        // No code has been requested yet, so pressing reset must start nothing.
        activity.findViewById(R.id.button_reset).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Asking for recovery is expected to reveal the code field and send the mail that
        // mailedCode reads next.
        activity.findViewById(R.id.button_recover).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recovry_code).getVisibility());
        ((EditText) activity.findViewById(R.id.recovry_code)).setText(mailedCode());
        // Runs the work queued on the main looper, such as a callback posted back after sending,
        // before reset is pressed.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.button_reset).performClick();

        // Checking the toolbar title, not just the class, shows the intent opened a new-password
        // setup rather than the "Reset Password" variant that PasswordSetTest gets from an intent
        // without the flag.
        Intent next = shadowOf(activity).getNextStartedActivity();
        PasswordSetActivity set = Robolectric.buildActivity(PasswordSetActivity.class, next).setup().get();
        assertEquals("Set Password", ((TextView) set.findViewById(R.id.toolBarTitle)).getText().toString());
    }

    @Test
    public void wrongCodeIsRefusedAndANewOneMustBeAskedFor() throws Exception {
        ForgotPasswordActivity activity = openFromForgotMenu();
        activity.findViewById(R.id.button_recover).performClick();
        // The entry below always differs from the mailed code: it is 1001 when the code is 1000
        // and 1000 otherwise, so the wrong guess can never match by chance.
        String code = mailedCode();
        ((EditText) activity.findViewById(R.id.recovry_code)).setText(code.equals("1000") ? "1001" : "1000");
        activity.findViewById(R.id.button_reset).performClick();
        assertEquals("Incorrect recovery code", ShadowToast.getTextOfLatestToast());
        // After a wrong code, reset is hidden and recover is shown again, so the user must ask for
        // a fresh code before trying again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_reset).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_recover).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recoveryMailServiceSendsTheCode() throws Exception {
        // Starts the service with only its two extras and skips the screens entirely. mailedCode
        // still checks that the message reaches the saved owner address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecoveryMail.class)
                .putExtra("recepaintMailId", "owner@mail.example").putExtra("recoveryCode", "4321");
        // handleIntent runs onHandleIntent on the test thread, so any send it starts is already
        // under way when mailedCode begins waiting.
        Robolectric.buildIntentService(RecoveryMail.class, intent).create().handleIntent();
        assertEquals("4321", mailedCode());
    }
}
