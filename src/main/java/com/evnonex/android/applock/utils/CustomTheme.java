/*
 * Data holder for one custom theme: an id, a name, and file paths for its icon, normal and blurred
 * images, thumbnail and pattern icon. AppLockUtils reads a list of these from JSON with Gson. It
 * matches getThemeId against the saved theme id and decodes the file at getNormalImgPath.
 */
package com.evnonex.android.applock.utils;

import android.content.Context;

public class CustomTheme {

    /**
     * setCustomTheme searches this list only for ids of 7 or more; lower ids select bundled
     * images.
     */
    private int themeId;
    private String themeName;
    private String iconPath;
    private String blurImgPath;
    private String normalImgPath;
    private String thumbnailPath;
    private String patternIconPath;
    private Context context;

    /**
     * Gson calls this no-argument constructor when it builds list entries, then sets the fields
     * from the JSON.
     */
    public CustomTheme() {
        this.context = context;
    }

    public int getThemeId() {
        return themeId;
    }

    public String getThemeName() {
        return themeName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getNormalImgPath() {
        return normalImgPath;
    }

    public String getBlurImgPath() {
        return blurImgPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getPatternIconPath() {
        return patternIconPath;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setNormalImgPath(String normalImgPath) {
        this.normalImgPath = normalImgPath;
    }

    public void setBlurImgPath(String blurImgPath) {
        this.blurImgPath = blurImgPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setPatternIconPath(String patternIconPath) {
        this.patternIconPath = patternIconPath;
    }
}
