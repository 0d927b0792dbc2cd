/*
 * Stand-in for the support library's RenderScript (a renderer, not rebuilt here), with only the
 * calls AppLockUtils.setCustomTheme makes. Written for this project: the blur runs in plain Java.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    /**
     * ctx is ignored and no native context is made, unlike the library.
     */
    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }

    /** Nothing native is held here, so there is nothing to release. */
    public void destroy() {
    }
}
