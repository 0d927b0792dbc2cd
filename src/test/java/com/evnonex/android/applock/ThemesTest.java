/*
 * Covers theme choice in two ways: picking a built-in theme, and adding a picture from the image
 * picker as a custom theme. pick acts out the picker round trip by hand. It takes the GET_CONTENT
 * request, registers a generated 40x40 PNG of one colour under a content URI, and returns that URI
 * as the result. Each test asserts that the choice was stored under LOCKSCREEN/THEMEID and then
 * builds EmailSetUpActivity to check it is drawn as that screen's background.
 */
package com.evnonex.android.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.LinearLayout;

import com.evnonex.android.applock.utils.AppLockUtils;
import com.evnonex.android.applock.utils.CustomTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    private ThemesActivity open() {
        return Robolectric.buildActivity(ThemesActivity.class).setup().get();
    }

    /**
     * If the root background is not a bitmap, the cast throws and fails the test.
     */
    private static BitmapDrawable background(Activity screen, int rootId) {
        return (BitmapDrawable) screen.findViewById(rootId).getBackground();
    }

    @Test
    public void pickedBuiltInThemeIsSavedAndShownOnTheNextScreen() {
        ThemesActivity themes = open();
        ((LinearLayout) themes.findViewById(R.id.themeList)).getChildAt(2).performClick();
        // The third entry, at index 2, is saved as theme id 3, so built-in ids are one more than
        // their list position. The default of 1 passed to getInt only appears when nothing was
        // saved.
        assertEquals(3, themes.getSharedPreferences("LOCKSCREEN", 0).getInt("THEMEID", 1));

        EmailSetUpActivity next = Robolectric.buildActivity(EmailSetUpActivity.class).setup().get();
        // Matching the resource id proves the background came from theme 3's blurred large image,
        // not just from any bitmap.
        assertEquals(R.mipmap.theme3bigblur, shadowOf(background(next, R.id.emailSetUpLayout)).getCreatedFromResId());
    }

    private void pick(ThemesActivity themes, int color, String name) throws Exception {
        themes.findViewById(R.id.btnAddTheme).performClick();
        // The started-for-result record is the one receiveResult looks up to find the request code
        // and deliver the result to the activity.
        Intent request = shadowOf(themes).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // A picture of a single colour blurs to itself, so after scaling and blurring its pixels
        // can still be compared exactly.
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Each call uses its own URI name so the two pictures are registered and read separately.
        Uri uri = Uri.parse("content://media/external/images/" + name);
        shadowOf(themes.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(themes).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void addedPicturesBecomeCustomThemesSevenAndEightShownBlurred() throws Exception {
        ThemesActivity themes = open();
        pick(themes, Color.RED, "1");
        List<CustomTheme> saved = AppLockUtils.retrieveThemeDetails(themes);
        // Custom themes start at id 7, after the built-in ones. The new theme is selected at once,
        // and the list grows from six built-in entries to seven.
        assertEquals(7, saved.get(0).getThemeId());
        assertTrue(new File(saved.get(0).getNormalImgPath()).exists());
        assertEquals(7, themes.getSharedPreferences("LOCKSCREEN", 0).getInt("THEMEID", 1));
        assertEquals(7, ((LinearLayout) themes.findViewById(R.id.themeList)).getChildCount());

        EmailSetUpActivity next = Robolectric.buildActivity(EmailSetUpActivity.class).setup().get();
        Bitmap shown = background(next, R.id.emailSetUpLayout).getBitmap();
        // The 40-pixel picture is shown 16 pixels wide, so it has been scaled down. Pixel (8, 8)
        // lies in the middle and stays pure red.
        assertEquals(16, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(8, 8));

        pick(themes, Color.BLUE, "2");
        // The second picture becomes id 8 and is saved at a path of its own, so the first file is
        // not overwritten.
        assertEquals(8, AppLockUtils.retrieveThemeDetails(themes).get(1).getThemeId());
        assertNotEquals(saved.get(0).getNormalImgPath(), AppLockUtils.retrieveThemeDetails(themes).get(1).getNormalImgPath());
    }
}
