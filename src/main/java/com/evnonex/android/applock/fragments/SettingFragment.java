/*
 * Settings screen whose five rows open the screens for changing the password, email and theme, or
 * lock or unlock every app listed in HomeActivity.mListAppInfos through AppLockSharedPreference.
 * On API levels above KITKAT_WATCH, "lock all" first checks the usage-stats app-op. If that
 * permission is not allowed, a dialog offers to open the system usage access settings instead of
 * locking. The other actions need no permission check.
 */
package com.evnonex.android.applock.fragments;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnonex.android.applock.EmailSetUpActivity;
import com.evnonex.android.applock.HomeActivity;
import com.evnonex.android.applock.PasswordSetActivity;
import com.evnonex.android.applock.R;
import com.evnonex.android.applock.ThemesActivity;
import com.evnonex.android.applock.utils.AppLockSharedPreference;

public class SettingFragment extends Fragment implements View.OnClickListener{

    /**
     * Row views found in onCreateView; every one uses this fragment as its click listener.
     */
    LinearLayout btnChangePw, btnChangeEmail, btnLockAll, btnUnlockAll, btnThemes;
    /**
     * Created anew on each showAccessDialog call and kept as a field so the Cancel listener can
     * dismiss it.
     */
    private Dialog dialogAccess;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view  =  inflater.inflate(R.layout.fragment_setting,container,false);
        btnChangePw = (LinearLayout)view.findViewById(R.id.change_pw);
        btnChangeEmail = (LinearLayout)view.findViewById(R.id.change_email);
        btnLockAll = (LinearLayout)view.findViewById(R.id.lockAll);
        btnUnlockAll = (LinearLayout)view.findViewById(R.id.unlock_all);
        btnThemes = (LinearLayout)view.findViewById(R.id.themes);

        btnChangePw.setOnClickListener(this);
        btnChangeEmail.setOnClickListener(this);
        btnLockAll.setOnClickListener(this);
        btnUnlockAll.setOnClickListener(this);
        btnThemes.setOnClickListener(this);

        return view;
    }

    /**
     * This method is used to check application usage access or Usage access permission for Android 5.0 and above
     * Usage access permission turn on or off method for Android 5.0 and above
     */
    private boolean checkAccess() {
        boolean returnValue;
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getActivity().getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow reports a mode instead of throwing. Only MODE_ALLOWED counts as
            // access, so a default, ignored or errored mode all give false.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            returnValue = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to look up this app's own package is treated as no access.
            return false;
        }
        return returnValue;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.lockAll:
                // Usage access settings exist only from Android 5.0 onward, so older versions lock
                // directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    if (!checkAccess()) {
                        showAccessDialog();
                    } else {
                        lockAllApps();
                    }
                } else {
                    lockAllApps();
                }
                break;

            case R.id.unlock_all:
                // Marks each listed package as unlocked one by one; the toast follows regardless
                // of how many entries there were.
                for (int c = 0; c <  HomeActivity.mListAppInfos.size(); c++) {
                    AppLockSharedPreference.getInstance().setUnlockToApp(HomeActivity.mListAppInfos.get(c).getPackageName(), getActivity());
                }
                Toast.makeText(getActivity(), "All apps are unlocked.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.change_email:
                // The "isEmailSettings" extra is set to true on the email setup screen opened from
                // here.
                startActivity(new Intent(getActivity(), EmailSetUpActivity.class).putExtra("isEmailSettings", true));
                break;
            case R.id.change_pw:
                startActivity(new Intent(getActivity(), PasswordSetActivity.class));
                break;
            case R.id.themes:
                startActivity(new Intent(getActivity(), ThemesActivity.class));
                break;
        }
    }

    /**
     * This method is used to lock all apps available in {@link HomeActivity#mListAppInfos}
     */
    private void lockAllApps() {
        AppLockSharedPreference prefInstance = AppLockSharedPreference.getInstance();
        // A null or empty list skips the loop, but the "locked" toast is still shown.
        if (HomeActivity.mListAppInfos != null && HomeActivity.mListAppInfos.size() > 0) {
            for (int c = 0; c < HomeActivity.mListAppInfos.size(); c++) {
                prefInstance.setLockToApp(HomeActivity.mListAppInfos.get(c).getPackageName(), getActivity());
            }
        }
        Toast.makeText(getActivity(), "All apps are locked.", Toast.LENGTH_SHORT).show();
    }

    /**
     * This method is used to show a dialog to user if the user not turned on the usage access permission or turned off
     * for Android 5.0 and above
     */
    private void showAccessDialog() {
        dialogAccess = new Dialog(getActivity());

        // Must be called before setContentView, which comes later in this method.
        dialogAccess.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAccess.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogAccess.getWindow().setGravity(Gravity.CENTER);
        dialogAccess.setCanceledOnTouchOutside(true);

        // Inflated with no parent because the dialog provides the window it is placed in.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.allow_access_dialog, null);
        dialogView.setBackgroundColor(Color.WHITE);
        dialogAccess.setContentView(dialogView);
        // Because cancelling by an outside touch also requires a cancelable dialog, this turns off
        // both the back key and outside taps, leaving the Cancel button as the way to close the
        // dialog.
        dialogAccess.setCancelable(false);
        Button btnTurnOn = (Button) dialogAccess.findViewById(R.id.btnTurnOnAccess);
        Button btnCancel = (Button) dialogAccess.findViewById(R.id.btnTurnOnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAccess.dismiss();
            }
        });

        btnTurnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // Opens the system usage access list with request code 100; the dialog is not
                // dismissed here, so it is still showing when the user returns.
                startActivityForResult(intent, 100);
            }
        });
        dialogAccess.show();
    }
}
