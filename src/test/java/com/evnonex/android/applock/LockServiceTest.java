/*
 * Starts AppCheckServices with fake usage stats that report one package as moved to the front. The
 * tests wait real time for the service's periodic check and then look at the newest dialog. They
 * cover the pattern dialog, the PIN dialog, the effect of screen off and on, an unlocked app, and
 * the carrying over of a stored locked_app list.
 */
package com.evnonex.android.applock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import com.evnonex.android.applock.locks.PatternLockDialog;
import com.evnonex.android.applock.locks.PinLockDialog;
import com.evnonex.android.applock.services.AppCheckServices;
import com.evnonex.android.applock.utils.AppLockSharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import lock9.Lock9View;

/** The lock service, as HomeActivity starts it, with an app reported as moved to the front. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AppCheckServices> service;

    @Before
    public void noAppIsExempt() {
        // previousApp is static and outlives a single test. Setting it to this app's own package
        // means none of the tested packages starts out exempt.
        AppCheckServices.previousApp = app.getPackageName();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private void startWithInFront(String packageName, String pwType, String password) {
        // Stored before the service starts: pwType chooses between the PIN and the pattern dialog,
        // and password is the value both dialogs compare.
        app.getSharedPreferences("MyPreferences", 0).edit().putString("pwType", pwType).putString("password", password).commit();
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A usage record ending now, plus a MOVE_TO_FOREGROUND event at now, makes the package the
        // one reported in front.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        shadowOf(usage).addEvent(packageName, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // create() followed by startCommand(flags 0, startId 1), the same calls a startService
        // produces.
        service = Robolectric.buildService(AppCheckServices.class).create().startCommand(0, 1);
    }

    private static Dialog afterTicks() throws InterruptedException {
        // Real time, not looper time, so the service's timed check runs; the tests rely on a check
        // happening within 1.2 s. Idling then shows any dialog that was posted, and
        // getLatestDialog returns null if none was ever created.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void lockedAppGetsThePatternDialogAndTheRightPatternLetsItBe() throws Exception {
        AppLockSharedPreference.getInstance().setLockToApp("com.example.mail", app);
        startWithInFront("com.example.mail", "pwTypePattern", "2589");
        Dialog dialog = afterTicks();
        assertTrue(dialog instanceof PatternLockDialog && dialog.isShowing());

        Lock9View lock9View = (Lock9View) dialog.findViewById(R.id.lock_9_view);
        // "2586" is wrong and keeps the dialog up; "2589" matches and dismisses it.
        Input.draw(lock9View, "2586");
        assertTrue(dialog.isShowing());
        Input.draw(lock9View, "2589");
        assertFalse(dialog.isShowing());
        // Another check brings no new dialog, because previousApp now holds the mail package.
        assertTrue(afterTicks() == dialog);
        assertFalse(dialog.isShowing());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        Dialog again = afterTicks();
        // After screen off and on, the same package gets a newly created dialog, so those
        // broadcasts end the exemption.
        assertTrue(again != dialog && again instanceof PatternLockDialog && again.isShowing());
    }

    @Test
    public void lockedAppGetsThePinDialogAndTheRightPinDismissesIt() throws Exception {
        AppLockSharedPreference.getInstance().setLockToApp("com.example.mail", app);
        startWithInFront("com.example.mail", "pwTypePin", "4682");
        Dialog dialog = afterTicks();
        assertTrue(dialog instanceof PinLockDialog && dialog.isShowing());

        // "4681" is a wrong four-digit attempt, so the dialog stays and entry resets. "469x82"
        // then builds "4682" by way of a delete.
        Input.tap(dialog.getWindow().getDecorView(), "4681");
        assertTrue(dialog.isShowing());
        Input.tap(dialog.getWindow().getDecorView(), "469x82");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void appThatIsNotLockedGetsNoDialogAndSavedLocksAreRestoredOnce() throws Exception {
        // A JSON array stored under locked_app in MyPreferences. The assertions expect the service
        // to move it into AppLockSharedPreference and remove the key.
        app.getSharedPreferences("MyPreferences", 0).edit().putString("locked_app", "[\"com.example.camera\"]").commit();
        startWithInFront("com.example.maps", "pwTypePattern", "2589");
        // Maps is not locked, so no dialog is created at all.
        assertNull(afterTicks());
        assertTrue(AppLockSharedPreference.getInstance().checkLockStatusOfApp("com.example.camera", app));
        assertFalse(app.getSharedPreferences("MyPreferences", 0).contains("locked_app"));
    }
}
