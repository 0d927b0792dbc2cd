/*
 * Binds each AppInfo from the supplied list to an app_lock_item_list row showing its name, icon
 * and a lock or unlock image, and a tap on the row toggles that app's lock state. The lock state
 * is kept in AppLockSharedPreference and read through checkLockedItem both when a row is bound and
 * again when it is tapped, so the image follows the stored preference rather than any field of the
 * adapter. On Lollipop and later, locking goes ahead only when AppLockUtils.checkUsageState
 * passes; otherwise showAccessDialog offers to open the usage access settings.
 */
package com.evnonex.android.applock.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.android.applock.R;
import com.evnonex.android.applock.data.AppInfo;
import com.evnonex.android.applock.utils.AppLockSharedPreference;
import com.evnonex.android.applock.utils.AppLockUtils;

import java.util.ArrayList;
import java.util.List;

public class ApplicationListAdapter extends RecyclerView.Adapter<ApplicationListAdapter.ViewHolder> {

    /**
     * The constructor replaces this with the caller's list object itself, so getItemCount and
     * binding always follow whatever that list holds.
     */
    private List<AppInfo> installedApps = new ArrayList<>();
    private Context context;

    /**
     * Caches the row's child views once per inflated row so binding does not repeat findViewById;
     * switchView shows the lock state and cardView is the tap target.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView applicationName;
        ImageView icon;
        RelativeLayout cardView;
        ImageView switchView;

        ViewHolder(View v) {
            super(v);

            applicationName = (TextView) v.findViewById(R.id.applicationName);
            cardView = (RelativeLayout) v.findViewById(R.id.card_view);
            icon = (ImageView) v.findViewById(R.id.icon);
            switchView = (ImageView) v.findViewById(R.id.switchView);

        }
    }

    public ApplicationListAdapter(List<AppInfo> appInfoList, Context context) {
        installedApps = appInfoList;
        this.context = context;
    }

    @Override
    public ApplicationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_lock_item_list, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The lock state is read from preferences on every bind, so a recycled row never keeps the
        // image of the app it showed before.
        final AppInfo appInfo = installedApps.get(position);
        holder.applicationName.setText(appInfo.getName());
        holder.icon.setBackground(appInfo.getIcon());
        holder.cardView.setOnClickListener(null);

        // setting lock unlock icon image as per the current status
        if (checkLockedItem(appInfo.getPackageName())) {
            holder.switchView.setImageResource(R.drawable.locked_apps);
        } else {
            holder.switchView.setImageResource(R.drawable.unlocked_app);
        }

        // Lock - Unlock functionality
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check the current status , is locked - unlock it , is unlocked - lock it
                if (checkLockedItem(appInfo.getPackageName())) {

                    //Unlocking app from recycler view
                    holder.switchView.setImageResource(R.drawable.unlocked_app);
                    AppLockSharedPreference.getInstance().setUnlockToApp(appInfo.getPackageName(), context);
                    Toast.makeText(context, appInfo.getName() + " un locked.", Toast.LENGTH_SHORT).show();
                } else {

                    // Request for usage access if need (for phone running Android-L or later)
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                        if (AppLockUtils.checkUsageState(context)){
                            holder.switchView.setImageResource(R.drawable.locked_apps);
                            AppLockSharedPreference.getInstance().setLockToApp(appInfo.getPackageName(), context);
                            Toast.makeText(context, appInfo.getName() + " locked.", Toast.LENGTH_SHORT).show();

                        }else{
                            showAccessDialog();
                        }
                    } else{
                        // Older releases lock at once without any permission check.
                        holder.switchView.setImageResource(R.drawable.locked_apps);
                        AppLockSharedPreference.getInstance().setLockToApp(appInfo.getPackageName(), context);
                        Toast.makeText(context, appInfo.getName() + " locked.", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return installedApps.size();
    }


    /**
     * Returns whatever checkLockStatusOfApp reports for the package, read with this adapter's
     * context.
     */
    public boolean checkLockedItem(String appPackageName){
        return AppLockSharedPreference.getInstance().checkLockStatusOfApp(appPackageName, context);
    }

    // Show dialog to turn on permission
    private void showAccessDialog(){
        final Dialog dialogAccess = new Dialog(context);
        dialogAccess.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialogAccess.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogAccess.getWindow().setGravity(Gravity.CENTER);
        dialogAccess.setCanceledOnTouchOutside(true);

        // The cast requires the adapter to have been built with an AppCompatActivity as its
        // context; any other Context throws ClassCastException here.
        View dialogView = ((AppCompatActivity)context).getLayoutInflater().inflate(R.layout.allow_access_dialog, null);
        dialogView.setBackgroundColor(Color.WHITE);
        dialogAccess.setContentView(dialogView);
        // Because this comes after setCanceledOnTouchOutside, back presses and outside touches no
        // longer close the dialog, so the two buttons are the only way to close it.
        dialogAccess.setCancelable(false);

        Button btnTurnOn = (Button) dialogAccess.findViewById(R.id.btnTurnOnAccess);
        Button btnCancel = (Button) dialogAccess.findViewById(R.id.btnTurnOnCancel);

        // Open setting screen of Usage Access , So user can turn ON usage access
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAccess.dismiss();
            }
        });
        btnTurnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                ((AppCompatActivity)context).startActivityForResult(intent, 100);
                dialogAccess.dismiss();
            }
        });
        dialogAccess.show();
    }
}
