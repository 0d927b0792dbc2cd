/*
 * Shows the app list held in HomeActivity.mListAppInfos through ApplicationListAdapter, and keeps
 * a usage access prompt in step with the permission: onCreateView and onResume both check AppOps,
 * then show or dismiss the single dialogAccess. Coming back from the settings screen triggers
 * onResume, which closes the prompt once access has been granted. filterApps swaps in a new
 * adapter built from a case-insensitive name-prefix match on the shared list, or rebuilt from the
 * full list when the filter is empty. Two buttons open store pages and fall back to the web store
 * when no app handles market links.
 */
package com.evnonex.android.applock.fragments;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnonex.android.applock.HomeActivity;
import com.evnonex.android.applock.R;
import com.evnonex.android.applock.adapter.ApplicationListAdapter;
import com.evnonex.android.applock.data.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class MainAppsFragment extends Fragment implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private ApplicationListAdapter mAdapter;

    /**
     * Only one dialog is tracked; the isShowing checks stop a second copy from stacking on top
     * when onCreateView and then onResume both run on first display.
     */
    private Dialog dialogAccess;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mainapps, container, false);

        // more apps and suggestion buttons
        LinearLayout btnMore = (LinearLayout) view.findViewById(R.id.layout_more);
        btnMore.setOnClickListener(this);
        LinearLayout btnSugg = (LinearLayout) view.findViewById(R.id.layout_suggestion);
        btnSugg.setOnClickListener(this);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Show the list of installed apps
        if (HomeActivity.mListAppInfos != null && HomeActivity.mListAppInfos.size() > 0) {
            mAdapter = new ApplicationListAdapter(HomeActivity.mListAppInfos, getActivity());
            mRecyclerView.setAdapter(mAdapter);
        }

        // check and show permission dialog for Lollipop and later devices
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
            if(!checkAccess()){
                if (dialogAccess == null || !dialogAccess.isShowing()) {
                    showAccessDialog();
                }
            } else{
                if (dialogAccess != null && dialogAccess.isShowing()) {
                    dialogAccess.dismiss();
                }
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // check and show permission dialog for Lollipop and later devices
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
            // This runs again when the user returns from the usage access settings, so it is where
            // a newly granted permission closes the prompt.
            if(!checkAccess()){
                if (dialogAccess == null || !dialogAccess.isShowing()) {
                    showAccessDialog();
                }
            } else{
                if (dialogAccess != null && dialogAccess.isShowing()) {
                    dialogAccess.dismiss();
                }
            }
        }
    }

    // Show dialog to user to turn on permission
    private void showAccessDialog(){
        dialogAccess = new Dialog(getActivity());
        dialogAccess.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialogAccess.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogAccess.getWindow().setGravity(Gravity.CENTER);
        dialogAccess.setCanceledOnTouchOutside(true);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.allow_access_dialog, null);
        dialogView.setBackgroundColor(Color.WHITE);
        dialogAccess.setContentView(dialogView);
        dialogAccess.setCancelable(false);

        Button btnTurnOn = (Button) dialogAccess.findViewById(R.id.btnTurnOnAccess);
        Button btnCancel = (Button) dialogAccess.findViewById(R.id.btnTurnOnCancel);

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
                // Unlike the cancel button, this leaves the dialog open; the next onResume
                // dismisses it if access is now granted and keeps it showing otherwise.
                startActivityForResult(intent, 100);
            }
        });
        dialogAccess.show();

    }

    //check permission is enabled or not
    private boolean checkAccess(){
        boolean isEnabled = false;
        try {
            PackageManager packageManager =getActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getActivity().getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager)getActivity().getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
            // MODE_DEFAULT and MODE_IGNORED both read as not enabled.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            if (mode == AppOpsManager.MODE_ALLOWED) {
                isEnabled = true;
            } else {
                isEnabled = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            isEnabled = false;
        }
        return isEnabled;

    }

    /**
     * A null filter does nothing, and an empty one restores the full list. A non-empty filter with
     * no matches only shows a toast and leaves the current list on screen. mRecyclerView must
     * already be set, so this relies on onCreateView having run.
     */
    public void filterApps(String strFilter){

        if(strFilter != null){
            if(! strFilter.contentEquals("")){

                List<AppInfo> infoList = getFilteredList(strFilter);
                if(infoList != null){
                    if(infoList.size() == 0){
                        Toast.makeText(getActivity(), "No Search results", Toast.LENGTH_SHORT).show();
                    }
                    else if(infoList.size() > 0){
                        mAdapter = new ApplicationListAdapter(infoList, getActivity());
                        mRecyclerView.setAdapter(mAdapter);
                    }
                }

            }else{

                //Search edit text field is empty populate the original
                mAdapter = new ApplicationListAdapter(HomeActivity.mListAppInfos, getActivity());
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    // Get search filtered list of apps
    private List<AppInfo> getFilteredList(String strFilterText) {

        List<AppInfo> listOfFilteredApp = new ArrayList<>();
        // A missing or empty source list gives an empty result, which filterApps reports as no
        // results.
        if (HomeActivity.mListAppInfos != null && !HomeActivity.mListAppInfos.isEmpty()) {

            for (int j = 0; j < HomeActivity.mListAppInfos.size(); j++) {
                // Matches by prefix, ignoring case: the filter "ca" keeps "Calculator" and
                // "Camera" but not "Scanner". Matches keep the order of the source list.
                if (HomeActivity.mListAppInfos.get(j).getName().toLowerCase().startsWith(strFilterText.toLowerCase())) {
                    listOfFilteredApp.add( HomeActivity.mListAppInfos.get(j));
                }
            }
        }
        return listOfFilteredApp;
    }

    //onclick handler for the more apps and suggestion buttons
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.layout_more) {

            gotoMarket();
        } else if (view.getId() == R.id.layout_suggestion) {

            gotoMarketSuggestion();
        }
    }

    private void gotoMarketSuggestion() {

        Uri uri = Uri.parse("market://details?id=" + "com.example.cookinggame");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store page as its own separate task, which is not kept in the
        // history once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // When no app handles the market link, the same details page is opened through the web
            // store URL instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + "com.example.cookinggame")));
        }
    }

    private void gotoMarket() {

        // Opens the store search for the publisher; when no app handles market links, the
        // publisher's page on the web store is opened instead.
        try {
            //market://search?q=pub:?+<publisher name>
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q="
                    + "pub:SAMPLE+STUDIO")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/developer?id=SAMPLE+STUDIO")));
        }
    }
}
