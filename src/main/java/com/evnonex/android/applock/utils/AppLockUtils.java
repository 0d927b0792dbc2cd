/*
 * Helpers for the lock screen's background and for checking usage access. The private "LOCKSCREEN"
 * preferences file holds the chosen theme id under THEMEID and the custom theme list as JSON under
 * THEMELIST. saveNewTheme writes the id and setCustomTheme reads it back. Ids 1 to 6 map to
 * bundled blurred images. Ids of 7 or more are looked up through retrieveThemeDetails, and the
 * matching image file is blurred at runtime with RenderScript. checkUsageState reports whether
 * this app holds the usage-stats app-op.
 */
package com.evnonex.android.applock.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnonex.android.applock.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AppLockUtils {

    /**
     * Blur radius in pixels, applied to the already downscaled bitmap; ScriptIntrinsicBlur accepts
     * radii up to 25.
     */
    private final static float BLUR_RADIUS = 7.5f;
    /**
     * Downscale factor used before blurring: a 1080×1920 image becomes 432×768, so far fewer
     * pixels pass through the blur.
     */
    private final static float BITMAP_SCALE = 0.4f;

    public static void saveNewTheme(Context ctx, int themeValue) {
        SharedPreferences sharedpreferences = ctx.getSharedPreferences("LOCKSCREEN", 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("THEMEID", themeValue);
        editor.apply();
    }

    public static void setCustomTheme(Context ctx, View mainLayout){

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("LOCKSCREEN", 0);

        // Falls back to 1, the default blurred background, when no theme has been saved.
        int bgImageId = sharedpreferences.getInt("THEMEID",1);

        // Clears the old background first. If a custom id matches no stored theme, or none of its
        // images can be decoded, the view is left with no background.
        mainLayout.setBackgroundResource(0);
        mainLayout.setBackground(null);

        if(bgImageId==1){
            mainLayout.setBackgroundResource(R.mipmap.defaultthemeblur);
        } else if(bgImageId==2){
            mainLayout.setBackgroundResource(R.mipmap.theme2bigblur);
        } else if(bgImageId==3){
            mainLayout.setBackgroundResource(R.mipmap.theme3bigblur);
        }else  if(bgImageId==4){
            mainLayout.setBackgroundResource(R.mipmap.theme4bigblur);
        }else if(bgImageId==5){
            mainLayout.setBackgroundResource(R.mipmap.theme5bigblur);
        }else if(bgImageId==6){
            mainLayout.setBackgroundResource(R.mipmap.theme6bigblur);
        } else if(bgImageId>=7){
            ArrayList<CustomTheme> customThemes = retrieveThemeDetails(ctx);
            // Every theme with a matching id is applied in turn, so if ids repeat, the last
            // decodable image wins.
            for (int i = 0; i < customThemes.size(); i++) {
                if(customThemes.get(i).getThemeId()==bgImageId){
                    Bitmap image = null;
                    try {
                        FileInputStream stream = new FileInputStream(customThemes.get(i).getNormalImgPath());
                        image = BitmapFactory.decodeStream(stream);
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The image stays null when the file cannot be opened or read, or when
                    // BitmapFactory cannot decode it; that theme is then skipped.
                    if (image == null) {
                        continue;
                    }
                    //Set blurImage
                    int width = Math.round(image.getWidth() * BITMAP_SCALE);
                    int height = Math.round(image.getHeight() * BITMAP_SCALE);
                    // Passing false gives unfiltered scaling, which is hidden by the blur that
                    // follows.
                    Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
                    Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
                    final RenderScript rs = RenderScript.create(ctx);
                    // U8_4 is the four-channel, 8-bit-per-channel element the blur runs over, one
                    // cell per pixel.
                    final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    final Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
                    final Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
                    theIntrinsic.setRadius(BLUR_RADIUS);
                    theIntrinsic.setInput(tmpIn);
                    // Runs the blur over every cell of tmpIn into tmpOut; copyTo then moves the
                    // result into outputBitmap's pixels.
                    theIntrinsic.forEach(tmpOut);
                    tmpOut.copyTo(outputBitmap);
                    // A new RenderScript context and its objects are created on each match, so all
                    // of them are destroyed right after the copy.
                    tmpIn.destroy();
                    tmpOut.destroy();
                    theIntrinsic.destroy();
                    rs.destroy();
                    Drawable drawable = new BitmapDrawable(ctx.getResources(), outputBitmap);
                    mainLayout.setBackgroundDrawable(drawable);

                    // Recycles the full-size decoded image; the drawable set above holds
                    // outputBitmap instead.
                    if(image!=null)image.recycle();
                }
            }
        }
        else{
            mainLayout.setBackgroundResource(R.mipmap.defaultthemeblur);
        }
    }

    /**
     * Returns false when the op is not allowed, and also when this app's own package lookup fails.
     */
    public static boolean checkUsageState(Context ctx){
        boolean isGrantedUsageAccess = false;

        try {
            PackageManager packageManager = ctx.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
            // MODE_DEFAULT or MODE_IGNORED both yield false.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            isGrantedUsageAccess = (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException ignored) {}

        return isGrantedUsageAccess;
    }

    /**
     * Returns null when THEMELIST is absent, because Gson returns null for a null JSON string.
     * Otherwise the TypeToken keeps the element type, so Gson builds an ArrayList of CustomTheme
     * objects.
     */
    public static ArrayList<CustomTheme> retrieveThemeDetails(Context mContext) {
        ArrayList<CustomTheme> arrayList;
        SharedPreferences mPrefs = mContext.getSharedPreferences("LOCKSCREEN",0);
        String json = mPrefs.getString("THEMELIST", null);
        Type type = new TypeToken<List<CustomTheme>>() {}.getType();
        Gson gson = new Gson();
        arrayList = gson.fromJson(json,type);
        return arrayList;
    }
}
