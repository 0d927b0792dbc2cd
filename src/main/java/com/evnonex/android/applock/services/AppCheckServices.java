/*
 * Runs as a started foreground service that checks every half second which app is in front and,
 * when that app is marked locked, covers it with a full-screen pattern or PIN dialog. A timer task
 * calls lockApp, which asks isConcernedAppIsInForeground for the current package and, on newer API
 * levels, for the shouldShow and shouldHide flags. lockApp then posts the show or hide work to the
 * main thread through a hidden overlay ImageView. A broadcast receiver tracks screen off, screen
 * on and configuration changes, and it records the app that was in front at screen-off so that app
 * is locked again on return. The static previousApp is shared by all of these: emptying it forces
 * a fresh lock check.
 */
package com.evnonex.android.applock.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evnonex.android.applock.R;
import com.evnonex.android.applock.locks.PatternLockDialog;
import com.evnonex.android.applock.locks.PinLockDialog;
import com.evnonex.android.applock.utils.AppLockSharedPreference;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class AppCheckServices extends Service {
    private static final int NOTIF_ID = 1337;
    private final String CONFIG_CHANGE = Intent.ACTION_CONFIGURATION_CHANGED;
    /**
     * Starts as this app's own package. It is emptied when the foreground package differs from it
     * and when the screen turns on. lockApp uses it as the regular expression in matches, so an
     * empty value matches only an empty currentApp.
     */
    public static String previousApp = "com.evnonex.android.applock";
    private ActivityManager manager;
    private WindowManager windowManager;
    private ImageView imageView;
    private Timer timer;
    private Context context = null;
    private String currentApp = "";
    private PatternLockDialog dialogPattern = null;
    private PinLockDialog dialogPin = null;
    /**
     * Both flags are written by isConcernedAppIsInForeground on API levels above KITKAT_WATCH and
     * read by lockApp's posted runnables; lockApp resets shouldShow once the dialog is shown.
     */
    private boolean shouldHide = true;
    private boolean shouldShow = false;
    /**
     * Static, written by the receiver on the main thread and read by the timer thread.
     */
    private static boolean IS_SCREEN_OFF = false;
    private UsageStatsManager usage = null;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        hideUnlockDialog();

        AppLockSharedPreference prefInstance = AppLockSharedPreference.getInstance();

        // Locks saved under the last-pref key are applied again, one package at a time, and the
        // saved set is then deleted so it is applied only once.
        if(prefInstance.isLastPrefPresent(context)) {
            Set<String> packageNames = prefInstance.getLastPrefLocked(context);
            if(packageNames != null) {
                Iterator itr = packageNames.iterator();
                while(itr.hasNext()) {
                    prefInstance.setLockToApp(itr.next().toString(), context);
                }
                prefInstance.deleteLastPreference(context);
            }
        }

        timer = new Timer("AppCheckServices");
        // Runs at once and then every 500 ms on the Timer's own thread, so lockApp works off the
        // main thread.
        timer.schedule(updateTask, 0L, 500);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The view stays GONE; once it is attached to the window manager, posting to it moves
        // dialog work onto the main thread.
        imageView = new ImageView(this);
        imageView.setVisibility(View.GONE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER | Gravity.TOP;
        // Offsets are half the screen width and height; a 1080x1920 display gives x=540, y=960.
        params.x = getApplicationContext().getResources().getDisplayMetrics().widthPixels / 2;
        params.y = getApplicationContext().getResources().getDisplayMetrics().heightPixels / 2;
        windowManager.addView(imageView, params);

        // Screen on and off broadcasts reach only receivers registered at runtime, so they share
        // this filter with configuration changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONFIG_CHANGE);

        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        registerReceiver(mBroadcastReceiver, filter);
    }

    private TimerTask updateTask = new TimerTask() {
        @Override
        public void run() {

            // The check is skipped while the screen is off and while the ISLOCK flag in the
            // LOCKSCREEN preferences is true.
            if (!IS_SCREEN_OFF) {
                SharedPreferences mPreferences = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE);
                boolean isScreenLockDisplaying = mPreferences.getBoolean("ISLOCK", false);

                Log.i("LockTest", "is SL " + isScreenLockDisplaying);

                if (!isScreenLockDisplaying) {
                    lockApp();
                }
            }
        }
    };

    /**
     * Reports true if either the pattern dialog or the PIN dialog exists and is showing; lockApp
     * uses this so a second dialog is not stacked on the first.
     */
    private boolean isDialogShowing() {

        boolean isShowing = false;

        if (dialogPattern != null && dialogPattern.isShowing()) {
            isShowing = true;
        } else if (dialogPin != null && dialogPin.isShowing()) {
            isShowing = true;
        }

        return isShowing;
    }

    private void lockApp() {

        if (isConcernedAppIsInForeground()) {
            if (imageView != null) {
                // ISLOCK is read again inside the posted runnable because it may change between
                // the timer check and the run on the main thread.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("FFF", "--------------------- true");

                        SharedPreferences mPreferences = getSharedPreferences("LOCKSCREEN", MODE_PRIVATE);
                        boolean isScreenLockDisplaying = mPreferences.getBoolean("ISLOCK", false);

                        // Example: currentApp "com.a" and previousApp "" does not match, so with
                        // no dialog up the lock is shown.
                        if (!isScreenLockDisplaying && !currentApp.matches(previousApp) && !isDialogShowing()) {
                            // Up to API 20 only the foreground check decides. Later levels show
                            // the dialog only while shouldShow is set, then clear the screen-off
                            // record so the same app is not locked again.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                                showSecurityUnlockDialog();
                            } else {
                                if(shouldShow) {
                                    showSecurityUnlockDialog();
                                    AppLockSharedPreference.getInstance().clearLastAppOnScreenOff(context);
                                    shouldShow = false;
                                }
                            }
                        }
                    }
                });
            }
        } else {
            Log.i("FFF", "--------------------- false");

            if (imageView != null) {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                            hideUnlockDialog();
                        } else {
                            // On newer levels the dialog is left in place unless the last usage
                            // event set shouldHide.
                            if (shouldHide) {
                                hideUnlockDialog();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The dialog is chosen by pwType in MyPreferences; any stored value other than
     * "pwTypePattern", the default, selects the PIN dialog.
     */
    void showSecurityUnlockDialog() {

        SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        if (settings.getString("pwType", "pwTypePattern").contentEquals("pwTypePattern")) {
            showPatternDialog();
        } else {
            showPinDialog();
        }
    }

    /**
     * Each call builds a new dialog and replaces the reference. It is not cancelable, so back and
     * outside touches do not close it. TYPE_PHONE lets a dialog built on the application context
     * appear above other apps. requestWindowFeature must come before show.
     */
    private void showPinDialog() {
        dialogPin = new PinLockDialog(context, currentApp);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setCancelable(false);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        dialogPin.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialogPin.getWindow().setGravity(Gravity.CENTER);
        dialogPin.show();
    }

    /**
     * Any exception from dismiss is caught and printed, so callers such as the screen-off handler
     * and onDestroy carry on.
     */
    void hideUnlockDialog() {

        try {
            if (dialogPattern != null && dialogPattern.isShowing()) {
                dialogPattern.dismiss();
            }

            if (dialogPin != null && dialogPin.isShowing()) {
                dialogPin.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showPatternDialog() {
        dialogPattern = new PatternLockDialog(context, currentApp);
        dialogPattern.setCanceledOnTouchOutside(false);
        dialogPattern.setCancelable(false);
        dialogPattern.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPattern.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        dialogPattern.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialogPattern.getWindow().setGravity(Gravity.CENTER);
        dialogPattern.show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TAG", "onStartCommand:-------------> ");
        // The service is moved into the foreground with a notification on every start command, and
        // START_STICKY asks the system to recreate it after it is killed.
        startForeground(NOTIF_ID, getNotification());
        return START_STICKY;
    }

    private Notification getNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.appicon)
                .setContentTitle("Lock Service Started");
        Notification notification = builder.build();
        return notification;
    }

    /**
     * Returns whether the detected foreground package is locked. As side effects it sets
     * currentApp, may empty previousApp, and sets the show and hide flags. It is synchronized
     * because it is called from the timer thread.
     */
    public  synchronized boolean isConcernedAppIsInForeground() {
        if (manager == null) {
            manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            // The package of the top activity of the first running task is taken as the foreground
            // app.
            List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(5);

            if (task.size() > 0) {
                ComponentName componentInfo = task.get(0).topActivity;
                currentApp = componentInfo.getPackageName();
                if (!currentApp.contentEquals(previousApp)) {
                    previousApp = "";
                }
                return AppLockSharedPreference.getInstance().checkLockStatusOfApp(currentApp, context);
            }
        } else {

            // The app is found from usage stats over the last 3000 ms, keyed by last-used time.
            // Example: A at 1000 and B at 2500 gives B. Equal times keep the later entry. With no
            // stats, mpackageName stays previousApp.
            if (manager.getRunningAppProcesses() != null) {
                String mpackageName = previousApp;

                if (usage == null) {
                    usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                }

                long time = System.currentTimeMillis();
                List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 3000, time);
                if (stats != null) {
                    SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : stats) {
                        runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                    }

                    if (!runningTask.isEmpty()) {
                        mpackageName = runningTask.get(runningTask.lastKey()).getPackageName();
                    }
                }

                AppLockSharedPreference instance = AppLockSharedPreference.getInstance();
                // A stored screen-off app takes priority. If it is locked, this returns true with
                // shouldShow set. If it is not locked, the record is cleared and that package is
                // used below.
                if(!instance.getLastAppOnScreenOff(context).contentEquals("")) {
                    mpackageName = instance.getLastAppOnScreenOff(context);
                    shouldShow = true;
                    if(instance.checkLockStatusOfApp(mpackageName, context)) {
                        return true;
                    } else {
                        instance.clearLastAppOnScreenOff(context);
                    }
                }

                currentApp = mpackageName;

                if (!currentApp.contentEquals(previousApp)) {
                    previousApp = "";

                    // Each event is read into the same Event object, so after the loop it holds
                    // the last event in the window. Both flags are turned on only when that event
                    // moves this package to the foreground.
                    UsageEvents usageEvents = usage.queryEvents(time - 3000, time);
                    UsageEvents.Event event = new UsageEvents.Event();

                    while (usageEvents.hasNextEvent()) {
                        usageEvents.getNextEvent(event);
                    }
                    if (mpackageName.equals(event.getPackageName()) && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        shouldHide = true;
                        shouldShow = true;
                    } else {
                        shouldShow = false;
                        shouldHide = false;
                    }

                    return AppLockSharedPreference.getInstance().checkLockStatusOfApp(mpackageName, context);
                } else {
                    // The package is unchanged, so the flags are turned off and the method falls
                    // through to false; lockApp then takes the hide branch but leaves the dialog
                    // up.
                    shouldHide = false;
                    shouldShow = false;
                }
            }
        }
        return false;
    }


    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent myIntent) {

            // A showing dialog is dismissed and rebuilt so it is laid out again for the new
            // configuration.
            if (myIntent.getAction().equals(CONFIG_CHANGE)) {
                if (dialogPin != null && dialogPin.isShowing()) {
                    dialogPin.dismiss();
                    showPinDialog();
                } else if (dialogPattern != null && dialogPattern.isShowing()) {
                    dialogPattern.dismiss();
                    showPatternDialog();
                }
            }

            if (myIntent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                // The app in front is stored so it is locked again when the screen comes back on.
                // Any open dialog is then dismissed.
                AppLockSharedPreference.getInstance().storeLastAppOnScreenOff(currentApp, context);
                IS_SCREEN_OFF = true;
                hideUnlockDialog();
            }

            if (myIntent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                IS_SCREEN_OFF = false;
                // previousApp is emptied so the next poll treats the foreground app as new.
                previousApp = "";
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled first so no further lock checks are posted while the receiver and
        // overlay are torn down.
        timer.cancel();
        timer = null;

        unregisterReceiver(mBroadcastReceiver);

        if(imageView != null ) {
            windowManager.removeView(imageView);
        }
        hideUnlockDialog();
    }
}
