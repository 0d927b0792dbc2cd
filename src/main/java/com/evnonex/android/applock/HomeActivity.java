/*
 * Starts AppCheckServices, builds an Apps tab and a Settings tab, and passes search text on to the
 * apps fragment when it is the one shown. The app list is loaded in the background into the static
 * mListAppInfos. Only when that load finishes is the selected tab's fragment first placed in
 * home_fragment_holder. After that, each tab selection swaps a newly built fragment into the same
 * holder.
 */
package com.evnonex.android.applock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.evnonex.android.applock.data.AppInfo;
import com.evnonex.android.applock.fragments.MainAppsFragment;
import com.evnonex.android.applock.fragments.SettingFragment;
import com.evnonex.android.applock.services.AppCheckServices;
import com.evnonex.android.applock.utils.AppLockUtils;
import com.evnonex.android.applock.utils.GetAllAppsAsynTask;

import java.util.List;

/**
 * Home screen: the installed apps and the settings in two tabs, a search field over the apps, and
 * the start of the lock service. The apps tab is shown once the app list is loaded.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every HomeActivity. It stays null until the first background load
     * finishes, and each later onCreate overwrites it when its own load completes.
     */
    public static List<AppInfo> mListAppInfos;
    private TabLayout tabsLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Runs on every onCreate. For an already running service, startService delivers another
        // start command rather than creating a second instance.
        startService(new Intent(this, AppCheckServices.class));

        tabsLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Tab positions follow the order of these calls (0 Apps, 1 Settings), and
        // setCurrentTabFragment maps positions on that basis.
        addTab("Apps");
        addTab("Settings");
        // Adding the first tab selects it automatically, but this listener is registered
        // afterwards and so never hears that initial selection. No fragment is placed until the
        // app list arrives.
        tabsLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setCurrentTabFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Reselecting the current tab does nothing, so its fragment is not rebuilt.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        ((EditText) findViewById(R.id.etSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whatever currently sits in the holder receives the text. Before the list loads,
                // or while Settings is shown, the lookup gives null or a SettingFragment, and the
                // text is ignored.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_fragment_holder);
                if (fragment instanceof MainAppsFragment) {
                    ((MainAppsFragment) fragment).filterApps(s.toString());
                }
            }
        });

        // onPostExecute runs on the main thread after the background work, so touching the views
        // and fragments from it is allowed.
        new GetAllAppsAsynTask(this) {
            @Override
            protected void onPostExecute(List<AppInfo> appInfos) {
                mListAppInfos = appInfos;
                // Uses the tab selected at that moment. If the user switched to Settings during
                // loading, a fresh SettingFragment replaces the one already shown.
                setCurrentTabFragment(tabsLayout.getSelectedTabPosition());
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, so a theme picked in ThemesActivity is visible on return.
        AppLockUtils.setCustomTheme(this, findViewById(R.id.id_home));
    }

    /**
     * A custom TextView is used so each title is drawn white and centred.
     */
    private void addTab(String title) {
        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setText(title);
        tabsLayout.addTab(tabsLayout.newTab().setCustomView(tv));
    }

    /**
     * Position 0 gives MainAppsFragment and every other position gives SettingFragment. A new
     * instance is built on each call, and replace removes the previous one.
     */
    private void setCurrentTabFragment(int tabPosition) {
        Fragment fragment = tabPosition == 0 ? new MainAppsFragment() : new SettingFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.home_fragment_holder, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Unlike commit(), this does not throw when state is already saved, for example when the
        // async load finishes while the activity is in the background. The cost is that the change
        // can be lost if the activity is later restored.
        ft.commitAllowingStateLoss();
    }
}
