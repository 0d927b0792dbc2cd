/*
 * Hosts the pattern and PIN setup screens behind two tabs, swapping a fresh fragment into one
 * container whenever a tab is selected. The FirstTimePWSet extra picks the toolbar title and is
 * passed to every fragment as the isPasswordSet argument. Coming back to the activity after it was
 * stopped recreates it, which resets the tabs to Pattern.
 */
package com.evnonex.android.applock;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.TextView;

import com.evnonex.android.applock.fragments.SetPatternFragment;
import com.evnonex.android.applock.fragments.SetPinFragment;
import com.evnonex.android.applock.utils.AppLockUtils;

public class PasswordSetActivity extends AppCompatActivity {
    private TabLayout tabsLayout;
    private boolean isPasswordSet;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock_activity_password_set);
        // Defaults to false, which gives the "Reset Password" title when the extra is absent.
        isPasswordSet= getIntent().getBooleanExtra("FirstTimePWSet",false);
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(isPasswordSet){
            ((TextView)toolbar.findViewById(R.id.toolBarTitle)).setText("Set Password");
        }else {
            ((TextView)toolbar.findViewById(R.id.toolBarTitle)).setText("Reset Password");
        }
        tabsLayout= (TabLayout) findViewById(R.id.tabLayout);
        setupTabLayout();
        // Registered after the tabs exist, so the automatic selection of the first tab does not
        // reach it; setupTabLayout loads that first fragment itself.
        tabsLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setCurrentTabFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLockUtils.setCustomTheme(this,findViewById(R.id.id_setPassword));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the whole screen, discarding any partly entered pattern or PIN together with
        // the selected tab.
        recreate();
    }

    /**
     * Custom TextViews give each tab a white centred label; the order of the two addTab calls
     * fixes positions 0 and 1 that setCurrentTabFragment relies on.
     */
    private void setupTabLayout() {
        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setText("Pattern");
        tabsLayout.addTab(tabsLayout.newTab().setCustomView(tv));
        TextView tv1 = new TextView(this);
        tv1.setTextColor(Color.WHITE);
        tv1.setGravity(Gravity.CENTER);
        tv1.setText("Pin");
        tabsLayout.addTab(tabsLayout.newTab().setCustomView(tv1));
        setCurrentTabFragment(0);
    }
    private void setCurrentTabFragment(int tabPosition) {
        // Positions other than 0 and 1 fall through and change nothing.
        switch (tabPosition) {
            case 0 :
                replaceFragment(new SetPatternFragment());
                break;
            case 1 :
                replaceFragment(new SetPinFragment());
                break;
        }
    }
    /**
     * Each call sets up a new fragment instance with its own arguments; no back-stack entry is
     * added, so Back leaves the activity rather than undoing a tab switch.
     */
    private void replaceFragment(Fragment fragment) {
        Bundle b= new Bundle();
        b.putBoolean("isPasswordSet",isPasswordSet);
        fragment.setArguments(b);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.pw_fragment_holder, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }


}
