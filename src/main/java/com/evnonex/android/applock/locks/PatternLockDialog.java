/*
 * Built for one package name. onCreate fills the dialog with the pattern-setting layout, themes it
 * and replaces the prompt text. It then waits for Lock9View to report a finished pattern. A
 * pattern equal to the stored password marks the package in AppCheckServices.previousApp and
 * closes the dialog. Any other pattern shows a toast and leaves the dialog up.
 */
package com.evnonex.android.applock.locks;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.android.applock.R;
import com.evnonex.android.applock.services.AppCheckServices;
import com.evnonex.android.applock.utils.AppLockSharedPreference;
import com.evnonex.android.applock.utils.AppLockUtils;

import lock9.Lock9View;

import moe.banana.support.ToastCompat;

/**
 * Covers a locked app until the saved pattern is drawn; then that app is let be while it stays in
 * front.
 */
public class PatternLockDialog extends Dialog {
    /**
     * The package this dialog covers; it is copied into previousApp when the pattern is right.
     */
    private final String packageName;

    public PatternLockDialog(Context context, String packageName) {
        super(context);
        this.packageName = packageName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent; setContentView then gives it the dialog's window.
        View view = getLayoutInflater().inflate(R.layout.fragment_pattern_set_password, null);
        setContentView(view);
        AppLockUtils.setCustomTheme(getContext(), view);
        ((TextView) findViewById(R.id.textView)).setText("Draw pattern");
        ((Lock9View) findViewById(R.id.lock_9_view)).setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String password) {
                // Plain string equality with what Lock9View reports, so node order matters.
                // Drawing "2589" matches a stored "2589", but "2586" does not.
                if (AppLockSharedPreference.getInstance().getPassword(getContext()).equals(password)) {
                    // Set before dismiss. The field is static and shared with the service.
                    AppCheckServices.previousApp = packageName;
                    dismiss();
                } else {
                    ToastCompat.makeText(getContext(), "Wrong Pattern Try Again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
