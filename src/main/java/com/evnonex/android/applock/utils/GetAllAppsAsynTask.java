/*
 * Background task that collects one AppInfo for each launcher activity found by PackageManager.
 * Each AppInfo holds the label, package name, version name, version code and icon. Activities of
 * the "com.evnonex.android.applock" package are left out. An app with several launcher activities
 * appears once per activity. The filled list is the task's result.
 */
package com.evnonex.android.applock.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.evnonex.android.applock.data.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class GetAllAppsAsynTask extends AsyncTask<Void, Void, List<AppInfo>> {

    private Context context;

    public GetAllAppsAsynTask(Context context) {
        this.context = context;
    }

    @Override
    protected List<AppInfo> doInBackground(Void... params) {
        PackageManager packageManager = context.getPackageManager();

        List<AppInfo> installedApps = new ArrayList<>();

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(i, 0);

        // A null or empty query result gives an empty list, never null.
        if (availableActivities != null && !availableActivities.isEmpty()) {

            for (ResolveInfo ri : availableActivities) {
                // Any exception, such as a package removed between the query and getPackageInfo,
                // leaves out only that app.
                try {
                    // Exact string match, so only that one package name is excluded.
                    if (ri.activityInfo.packageName.contentEquals("com.evnonex.android.applock")) {
                        continue;
                    } else {
                        AppInfo app = new AppInfo();
                        app.setName(ri.loadLabel(packageManager).toString());
                        app.setPackageName(ri.activityInfo.packageName);
                        // getPackageInfo throws NameNotFoundException for a package that is no
                        // longer installed; the catch below then drops just this entry.
                        app.setVersionName(packageManager.getPackageInfo(ri.activityInfo.packageName, 0).versionName);
                        app.setVersionCode(packageManager.getPackageInfo(ri.activityInfo.packageName, 0).versionCode);
                        app.setIcon(ri.activityInfo.loadIcon(packageManager));
                        installedApps.add(app);
                    }
                } catch (Exception e) {
                }
            }
        }
        return installedApps;
    }
}
