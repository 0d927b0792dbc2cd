/*
 * showThemes rebuilds a list of rows: ids 1 to 6, then every custom theme returned by
 * AppLockUtils.retrieveThemeDetails. Tapping a row stores its id through saveNewTheme and
 * reapplies the theme to the screen at once. The add button opens a content picker for images.
 * onActivityResult copies the chosen image into the app's files, appends a CustomTheme and
 * rewrites the whole list in preferences. It then rebuilds the rows and selects the new theme.
 */
package com.evnonex.android.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnonex.android.applock.utils.AppLockUtils;
import com.evnonex.android.applock.utils.CustomTheme;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lists the six built-in themes and the user's own; picking one saves it as THEMEID. "Add picture"
 * copies a picked image into the app's files and saves it as a custom theme (id 7 and above) in
 * the THEMELIST JSON that AppLockUtils reads.
 */
public class ThemesActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult checks to recognise the picker's result.
     */
    private static final int PICK_IMAGE = 200;
    private LinearLayout themeList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Themes");
        themeList = (LinearLayout) findViewById(R.id.themeList);
        findViewById(R.id.btnAddTheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        showThemes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLockUtils.setCustomTheme(this, findViewById(R.id.id_themes));
    }

    /**
     * Views are cleared first, so calling this again after a theme is added does not duplicate
     * rows.
     */
    private void showThemes() {
        themeList.removeAllViews();
        for (int id = 1; id <= 6; id++) {
            addThemeView(id, "Theme " + id);
        }
        ArrayList<CustomTheme> customThemes = AppLockUtils.retrieveThemeDetails(this);
        // A null result is tolerated; in that case only the six built-in rows appear.
        if (customThemes != null) {
            for (CustomTheme theme : customThemes) {
                addThemeView(theme.getThemeId(), theme.getThemeName());
            }
        }
    }

    /**
     * themeId is final so the click listener can capture it. Inflating with attachToRoot false
     * takes layout params from themeList, and the explicit addView attaches the row.
     */
    private void addThemeView(final int themeId, String name) {
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.theme_item, themeList, false);
        tv.setText(name);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTheme(themeId);
            }
        });
        themeList.addView(tv);
    }

    private void selectTheme(int themeId) {
        AppLockUtils.saveNewTheme(this, themeId);
        // Re-styles this screen straight away, without waiting for the next onResume.
        AppLockUtils.setCustomTheme(this, findViewById(R.id.id_themes));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, or a result without a URI returns with nothing
        // changed.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        ArrayList<CustomTheme> customThemes = AppLockUtils.retrieveThemeDetails(this);
        if (customThemes == null) {
            customThemes = new ArrayList<>();
        }
        // Custom ids continue after the six built-ins. With two custom themes stored, the new id
        // is 7 + 2 = 9, its file is "theme9" and its name is "My theme 3" (9 - 6).
        int themeId = 7 + customThemes.size();
        File file = new File(getFilesDir(), "theme" + themeId);
        // try-with-resources closes both streams, including when the copy fails.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; a read of 0 would also end
            // it.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e("ThemesActivity", "picture not copied", e);
            // On a copy failure the theme list is left untouched.
            return;
        }
        CustomTheme theme = new CustomTheme();
        theme.setThemeId(themeId);
        theme.setThemeName("My theme " + (themeId - 6));
        theme.setNormalImgPath(file.getAbsolutePath());
        customThemes.add(theme);
        // The whole list is rewritten as one JSON string under THEMELIST in the LOCKSCREEN
        // preferences. apply() updates the in-memory values at once, so the showThemes call that
        // follows already sees the new entry.
        getSharedPreferences("LOCKSCREEN", 0).edit().putString("THEMELIST", new Gson().toJson(customThemes)).apply();
        showThemes();
        // Runs after showThemes, so the row for the new theme already exists when it becomes the
        // selected one.
        selectTheme(themeId);
    }
}
