/*
 * Stand-in for the support library's RenderScript Element: only the four-channel 8-bit pixel
 * element that AppLockUtils asks for. Written for this project.
 */
package android.support.v8.renderscript;

public class Element {

    /**
     * A new Element on every call, unlike the library's element cached per context.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
