/*
 * Stand-in for moe.banana's ToastCompat library (not served on Maven Central), with only the
 * members this app calls: it hands on to android.widget.Toast. Written for this project.
 */
package moe.banana.support;

import android.content.Context;
import android.widget.Toast;

public final class ToastCompat {

    private final Toast toast;

    private ToastCompat(Toast toast) {
        this.toast = toast;
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        return new ToastCompat(Toast.makeText(context, text, duration));
    }

    /**
     * Plain Toast.show(), without the library's guard against Android 7.1 token crashes.
     */
    public void show() {
        toast.show();
    }
}
