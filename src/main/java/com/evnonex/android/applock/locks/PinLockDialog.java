/*
 * Digit keys append to pinPassword, the delete key drops its last digit, and four dots show how
 * many digits are entered. Once four digits are in, they are compared with the stored password. A
 * match records the package in AppCheckServices.previousApp and dismisses the dialog; a mismatch
 * shows a toast. In both cases entry starts over from empty.
 */
package com.evnonex.android.applock.locks;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnonex.android.applock.R;
import com.evnonex.android.applock.services.AppCheckServices;
import com.evnonex.android.applock.utils.AppLockSharedPreference;
import com.evnonex.android.applock.utils.AppLockUtils;

import moe.banana.support.ToastCompat;

/**
 * Covers a locked app until the saved 4-digit PIN is tapped; then that app is let be while it
 * stays in front.
 */
public class PinLockDialog extends Dialog implements View.OnClickListener {
    // The keypad's digit keys, indexed by their digit.
    private static final int[] DIGIT_KEYS = {R.id.ttzero, R.id.ttone, R.id.tttwo, R.id.ttthree,
            R.id.ttfour, R.id.ttfive, R.id.ttsix, R.id.ttseven, R.id.tteight, R.id.ttnine};
    private final String packageName;
    /**
     * The four dots set the PIN length; the check at length 4 in onClick depends on it.
     */
    private final ImageView[] dots = new ImageView[4];
    /**
     * Digits entered so far, zero to four characters. It is cleared after every four-digit
     * attempt, so it never grows past four.
     */
    private String pinPassword = "";

    public PinLockDialog(Context context, String packageName) {
        super(context);
        this.packageName = packageName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.pin_keypad, null);
        setContentView(view);
        AppLockUtils.setCustomTheme(getContext(), view);
        for (int key : DIGIT_KEYS) {
            findViewById(key).setOnClickListener(this);
        }
        findViewById(R.id.ttdel).setOnClickListener(this);

        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The left margin is 15 raw pixels, not dp.
            lp.setMargins(15, 0, 0, 0);
            dots[i].setLayoutParams(lp);
            dotsLayout.addView(dots[i]);
        }
        // pinPassword is empty here, so every dot starts inactive.
        showDots();
    }

    /**
     * Dot i is active while i is below the entered length; with "46" entered, dots 0 and 1 are
     * active.
     */
    private void showDots() {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setBackgroundResource(i < pinPassword.length() ? R.mipmap.doactive : R.mipmap.dotinactive);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ttdel) {
            // Delete on an empty entry does nothing.
            if (pinPassword.length() > 0) {
                pinPassword = pinPassword.substring(0, pinPassword.length() - 1);
            }
        } else {
            // Finds the tapped view's index in DIGIT_KEYS, and that index is the digit appended;
            // an id not in the table appends nothing. Tapping 4, 6, 9, delete, 8, 2 gives "4",
            // "46", "469", "46", "468", "4682", and only "4682" is checked.
            for (int digit = 0; digit < DIGIT_KEYS.length; digit++) {
                if (DIGIT_KEYS[digit] == v.getId()) {
                    pinPassword = pinPassword + digit;
                }
            }
        }

        if (pinPassword.length() == 4) {
            if (AppLockSharedPreference.getInstance().getPassword(getContext()).equals(pinPassword)) {
                AppCheckServices.previousApp = packageName;
                dismiss();
            } else {
                ToastCompat.makeText(getContext(), "Pincode did not matched", Toast.LENGTH_SHORT).show();
            }
            // Cleared even after a match, so a reused dialog starts empty.
            pinPassword = "";
        }
        // Runs after every key, including right after a reset, so all dots clear once an attempt
        // is checked.
        showDots();
    }
}
