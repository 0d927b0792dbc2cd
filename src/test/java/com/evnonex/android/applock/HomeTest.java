/*
 * Tests HomeActivity against three fake apps registered as launcher entries in the shadow
 * PackageManager. AsyncTask work runs inline, and open() idles the main looper, so the app list
 * and first fragment are in place before any assertion. Usage access is set through the shadow
 * AppOpsManager to choose between locking and the access prompt. The tests cover the lock toggle
 * on rows, the access prompts, prefix search, the service start, store links and the Settings
 * tab's actions.
 */
package com.evnonex.android.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnonex.android.applock.services.AppCheckServices;
import com.evnonex.android.applock.utils.AppLockSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen with three launchable apps installed beside this one. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton the app uses, so locks written here are visible to the activity and the
     * reverse.
     */
    private final AppLockSharedPreference locks = AppLockSharedPreference.getInstance();

    /**
     * Runs before each test, so every test starts with the same three apps.
     */
    @Before
    public void installApps() {
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        install("com.example.camera", "Camera");
        // The background half of each AsyncTask runs on the calling thread. onPostExecute is still
        // posted to the main looper, which is why open() idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void install(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // nonLocalizedLabel is the label the app list shows for the component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        // A MAIN/LAUNCHER filter makes the component appear as a launchable app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Sets the GET_USAGE_STATS app-op for this app's uid and package. MODE_ALLOWED and
     * MODE_IGNORED choose which path the screen takes.
     */
    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private HomeActivity open() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs posted work, including the onPostExecute that places the first fragment.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Reads only the row views attached to the RecyclerView, not the adapter's item count.
     */
    private List<String> shownNames(HomeActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.applicationName)).getText().toString());
        }
        return names;
    }

    private View row(HomeActivity activity, String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.applicationName)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Throws AssertionError, failing the test, when no attached row shows the name.
        throw new AssertionError(name + " is not listed");
    }

    /**
     * getCreatedFromResId gives the resource the drawable was loaded from, which tells the locked
     * icon from the unlocked one.
     */
    private static int lockIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.switchView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsInstalledAppsWithLockStateAndTapTogglesTheLock() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Locked before the activity opens, so the list has to reflect stored state rather than a
        // tap.
        locks.setLockToApp("com.example.maps", app);
        HomeActivity activity = open();
        List<String> names = shownNames(activity);
        assertEquals(3, names.size());
        assertTrue(names.containsAll(Arrays.asList("Mail", "Maps", "Camera")));
        assertEquals(R.drawable.locked_apps, lockIcon(row(activity, "Maps")));
        assertEquals(R.drawable.unlocked_app, lockIcon(row(activity, "Mail")));

        // The first tap locks and the second unlocks. Both the stored status and the icon are
        // checked each time, and the row is looked up again after every tap.
        row(activity, "Mail").performClick();
        assertTrue(locks.checkLockStatusOfApp("com.example.mail", app));
        assertEquals(R.drawable.locked_apps, lockIcon(row(activity, "Mail")));
        row(activity, "Mail").performClick();
        assertFalse(locks.checkLockStatusOfApp("com.example.mail", app));
        assertEquals(R.drawable.unlocked_app, lockIcon(row(activity, "Mail")));
    }

    @Test
    public void withoutUsageAccessTheAccessDialogIsShownInsteadOfLocking() {
        // With access ignored, opening the screen shows the access prompt.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        HomeActivity activity = open();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btnTurnOnAccess).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        prompt.findViewById(R.id.btnTurnOnCancel).performClick();
        assertFalse(prompt.isShowing());

        // Tapping a row without access leaves the app unlocked and shows a second, separate
        // prompt. Its access button both opens the settings screen and closes that prompt.
        row(activity, "Mail").performClick();
        assertFalse(locks.checkLockStatusOfApp("com.example.mail", app));
        Dialog rowPrompt = ShadowDialog.getLatestDialog();
        assertTrue(rowPrompt != prompt && rowPrompt.isShowing());
        rowPrompt.findViewById(R.id.btnTurnOnAccess).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(rowPrompt.isShowing());
    }

    @Test
    public void searchNarrowsByNamePrefixInAnyCase() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        HomeActivity activity = open();
        EditText search = (EditText) activity.findViewById(R.id.etSearch);
        // "mA" lists Mail and Maps but not Camera, even though "Camera" contains "ma". Matching is
        // therefore by name prefix and ignores case.
        search.setText("mA");
        // Lets any posted list update land before counting rows.
        ShadowLooper.idleMainLooper();
        assertEquals(2, shownNames(activity).size());
        assertTrue(shownNames(activity).containsAll(Arrays.asList("Mail", "Maps")));
        search.setText("zz");
        // A search with no match is seen only through the toast, so no idle is needed.
        assertEquals("No Search results", ShadowToast.getTextOfLatestToast());
        // Clearing the text brings back all three apps.
        search.setText("");
        ShadowLooper.idleMainLooper();
        assertEquals(3, shownNames(activity).size());
    }

    @Test
    public void openingHomeStartsTheLockService() {
        open();
        // getNextStartedService returns the intent HomeActivity passed to startService.
        assertEquals(AppCheckServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void moreAppsAndSuggestionOpenTheStore() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        HomeActivity activity = open();
        activity.findViewById(R.id.layout_more).performClick();
        // Without activity checking, Robolectric records the intent even though nothing can open a
        // market: URI.
        assertEquals("market://search?q=pub:SAMPLE+STUDIO", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.layout_suggestion).performClick();
        assertEquals("market://details?id=com.example.cookinggame", shadowOf(activity).getNextStartedActivity().getDataString());

        // Without a store app the web pages open instead.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // From here, starting an intent that no activity resolves throws
        // ActivityNotFoundException. The market: link now fails, and the test expects the http
        // page, which the browser registered above can open.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.layout_more).performClick();
        assertEquals("http://play.google.com/store/apps/developer?id=SAMPLE+STUDIO", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Selecting tab 1 fires the listener, which replaces the fragment. Idling lets that
     * transaction run before the Settings views are used.
     */
    private HomeActivity openSettings(int usageAccess) {
        setUsageAccess(usageAccess);
        HomeActivity activity = open();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void settingsLockAllAndUnlockAll() {
        HomeActivity activity = openSettings(AppOpsManager.MODE_ALLOWED);
        activity.findViewById(R.id.lockAll).performClick();
        // Only the three installed example packages are checked.
        for (String packageName : new String[] {"com.example.mail", "com.example.maps", "com.example.camera"}) {
            assertTrue(locks.checkLockStatusOfApp(packageName, app));
        }
        activity.findViewById(R.id.unlock_all).performClick();
        for (String packageName : new String[] {"com.example.mail", "com.example.maps", "com.example.camera"}) {
            assertFalse(locks.checkLockStatusOfApp(packageName, app));
        }
    }

    @Test
    public void settingsLockAllWithoutUsageAccessAsksForIt() {
        // Without access, lock-all locks nothing and shows a prompt. Its access button opens
        // settings but, unlike the row prompt, leaves the prompt showing until cancel.
        HomeActivity activity = openSettings(AppOpsManager.MODE_IGNORED);
        activity.findViewById(R.id.lockAll).performClick();
        assertFalse(locks.checkLockStatusOfApp("com.example.mail", app));
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.btnTurnOnAccess).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btnTurnOnCancel).performClick();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void settingsOpenEmailPasswordAndThemeScreens() {
        HomeActivity activity = openSettings(AppOpsManager.MODE_ALLOWED);
        activity.findViewById(R.id.change_email).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailSetUpActivity.class.getName(), email.getComponent().getClassName());
        // The email screen is opened in settings mode, and the password screen is opened without
        // the FirstTimePWSet extra.
        assertTrue(email.getBooleanExtra("isEmailSettings", false));
        activity.findViewById(R.id.change_pw).performClick();
        Intent password = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordSetActivity.class.getName(), password.getComponent().getClassName());
        assertFalse(password.hasExtra("FirstTimePWSet"));
        activity.findViewById(R.id.themes).performClick();
        assertEquals(ThemesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
