/*
 * Collects a four-digit PIN from an on-screen keypad, asks for it a second time, and stores it in
 * the "MyPreferences" shared preferences once both entries match. Each digit tap lights one of
 * four dot views and appends the digit to a running string. When the fourth digit arrives, savePin
 * either keeps that entry as the first one or compares it against the first. The fields tapCount,
 * pinPassword, firstTimePW and strPasswordEntered carry this state between clicks, so onCreateView
 * must have built the dots and loaded the preferences before any tap. After a match, the
 * isPasswordSet argument decides whether the email setup screen opens next or the host activity
 * finishes.
 */
package com.evnonex.android.applock.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.android.applock.EmailSetUpActivity;
import com.evnonex.android.applock.R;

import moe.banana.support.ToastCompat;

public class SetPinFragment extends Fragment implements View.OnClickListener
{
    /**
     * True once a first four-digit entry has been captured, so the next four digits are treated as
     * the confirmation; a mismatch sets it back to false.
     */
    private boolean firstTimePW = false;
    /**
     * Number of digits in the current entry, from 0 to 4; it is also the index of the next dot to
     * light.
     */
    private int tapCount = 0;
    /**
     * Digits of the current entry in tap order; null before the first digit, and set back to null
     * at the end of every savePin call.
     */
    private String pinPassword = null;
    /**
     * The four indicator dots built by addBottomDots, indexed by tapCount.
     */
    private ImageView[] dots;
    /**
     * The first entry, kept so that the confirmation entry can be compared with it.
     */
    private String strPasswordEntered;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Read from the fragment arguments, defaulting to true when there are none. After a confirmed
     * PIN, true opens the email setup screen and false finishes the activity.
     */
    private boolean isPasswordSet;

    // numeric keypad
    private TextView tt0,tt1,tt2,tt3,tt4,tt5,tt6,tt7,tt8,tt9;
    private LinearLayout ttDelete;

    private LinearLayout dotsLayout;

    public SetPinFragment(){

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last argument is false so the inflated view is returned for the fragment manager to
        // attach instead of being added to the container here.
        View rootView = inflater.inflate(R.layout.fragment_pin_set_password,container,false);

        // initView must run first because addBottomDots adds its dots to the dotsLayout that
        // initView finds.
        initView(rootView);
        addBottomDots();
        // Loaded here because savePin writes through it when the confirmation matches.
        sharedPreferences = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        if(getArguments() != null){
            isPasswordSet = getArguments().getBoolean("isPasswordSet");
        }
        else
            isPasswordSet = true;
        return rootView;
    }

    /**
     * Finds the dot container and binds all ten digit views plus the delete control to this
     * fragment's onClick.
     */
    private void initView(View rootView){
        dotsLayout = (LinearLayout)rootView.findViewById(R.id.layoutDots);

        tt0 = (TextView)rootView.findViewById(R.id.ttzero);
        tt0.setOnClickListener(this);
        tt1 = (TextView)rootView.findViewById(R.id.ttone);
        tt1.setOnClickListener(this);
        tt2= (TextView)rootView.findViewById(R.id.tttwo);
        tt2.setOnClickListener(this);
        tt3 = (TextView)rootView.findViewById(R.id.ttthree);
        tt3.setOnClickListener(this);
        tt4 = (TextView)rootView.findViewById(R.id.ttfour);
        tt4.setOnClickListener(this);
        tt5 = (TextView)rootView.findViewById(R.id.ttfive);
        tt5.setOnClickListener(this);
        tt6 = (TextView)rootView.findViewById(R.id.ttsix);
        tt6.setOnClickListener(this);
        tt7 = (TextView)rootView.findViewById(R.id.ttseven);
        tt7.setOnClickListener(this);
        tt8= (TextView)rootView.findViewById(R.id.tteight);
        tt8.setOnClickListener(this);
        tt9 = (TextView)rootView.findViewById(R.id.ttnine);
        tt9.setOnClickListener(this);
        ttDelete = (LinearLayout) rootView.findViewById(R.id.ttdel);
        ttDelete.setOnClickListener(this);
    }

    /**
     * Adds the bottom Dots
     */
    private void addBottomDots() {
        // Four dots fix the PIN length at four, which matches the tapCount < 4 and tapCount == 4
        // checks in onClick.
        dots = new ImageView[4];
        // Clears any dots from an earlier view creation so they are not added a second time.
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(getActivity());
            // Dots get ids 0 to 3, matching their array positions.
            dots[i].setId(i);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Left margin only, in pixels, so the dots sit in a row with a gap before each one.
            lp.setMargins(15, 0, 0, 0);
            dots[i].setLayoutParams(lp);
            dots[i].setBackgroundResource(R.mipmap.dotinactive);
            dotsLayout.addView(dots[i]);
        }
    }

    /**
     * Takes the pin on first entry and saves it to shared Preferences once it is confirmed
     */
    private void savePin(String pin){
        try {
            //check the entered password
            if (firstTimePW) {
                // Compares the confirmation to the first entry character by character. For
                // example, a first entry of "1234" followed by "1234" saves, while "1243" falls
                // into the mismatch branch.
                if (strPasswordEntered.contentEquals(pin)) {

                    //save the pin to preferences
                    editor = sharedPreferences.edit();
                    // Three keys are written together: the set flag, the PIN string under
                    // "password", and "pwTypePin" as the password type. apply() writes to disk in
                    // the background.
                    editor.putBoolean("is_password_set", true);
                    editor.putString("password", strPasswordEntered);
                    editor.putString("pwType", "pwTypePin");
                    editor.apply();
                    if(isPasswordSet){
                        Intent i = new Intent(getActivity(), EmailSetUpActivity.class);
                        startActivity(i);
                    }else{
                        getActivity().finish();
                    }
                } else {
                    // Clearing firstTimePW means the next four digits start a new first entry
                    // rather than a second confirmation attempt. For example, "1234" then "1243"
                    // shows the toast and dims the dots, and a following "5678" becomes the new
                    // first entry.
                    firstTimePW = false;
                    tapCount = 0;
                    ToastCompat.makeText(getActivity(), "Confirm Pincode did not matched try again", Toast.LENGTH_SHORT).show();

                    for (int i = 0; i < dots.length; i++) {
                        dots[i].setBackgroundResource(R.mipmap.dotinactive);
                    }
                }
            } else {
                // First entry: keep it and prompt for the same digits again.
                firstTimePW = true;
                strPasswordEntered = pin;
                ToastCompat.makeText(getActivity(), "Please confirm the Pin", Toast.LENGTH_SHORT).show();
                // Resetting the count makes the next tap light dot 0 again, matching the dots
                // dimmed below.
                tapCount = 0;

                for (int i = 0; i < dots.length; i++) {
                    dots[i].setBackgroundResource(R.mipmap.dotinactive);
                }
            }
            // Runs for both branches, so the next digit starts a new string instead of extending
            // the four just handled.
            pinPassword = null;
        }catch (Exception e){}
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.ttzero:
                    // Digits beyond the fourth are ignored. Each digit case below repeats these
                    // same steps with its own value.
                    if(tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        // Starting from null avoids the "null" prefix that string concatenation
                        // would give.
                        if (pinPassword == null) {
                            pinPassword = String.valueOf(0);
                        } else {
                            pinPassword = pinPassword + String.valueOf(0);
                        }
                    }
                    // Checked after the append so it fires on the tap that fills the entry. For
                    // example, taps 1, 2, 3, 4 leave tapCount at 4 and pinPassword "1234", which
                    // goes to savePin.
                    if(tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;

                case R.id.ttone:
                    if(tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) {
                            pinPassword = String.valueOf(1);
                        } else {
                            pinPassword = pinPassword + String.valueOf(1);
                        }
                    }

                    if(tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;

                case R.id.tttwo:
                    if(tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) {
                            pinPassword = String.valueOf(2);
                        } else {
                            pinPassword = pinPassword + String.valueOf(2);
                        }
                    }

                    if(tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;

                case R.id.ttthree:
                    if(tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) {
                            pinPassword = String.valueOf(3);
                        } else {
                            pinPassword = pinPassword + String.valueOf(3);
                        }
                    }

                    if(tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;

                case R.id.ttfour:
                    if(tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) {
                            pinPassword = String.valueOf(4);
                        } else {
                            pinPassword = pinPassword + String.valueOf(4);
                        }
                    }

                    if(tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;

                case R.id.ttfive:
                    if(tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) {
                            pinPassword = String.valueOf(5);
                        } else {
                            pinPassword = pinPassword + String.valueOf(5);
                        }
                    }

                    if(tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;

                case R.id.ttsix:
                    if(tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) {
                            pinPassword = String.valueOf(6);
                        } else {
                            pinPassword = pinPassword + String.valueOf(6);
                        }
                    }

                    if(tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;

                case R.id.ttseven:
                    if(tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) {
                            pinPassword = String.valueOf(7);
                        } else {
                            pinPassword = pinPassword + String.valueOf(7);
                        }
                    }

                    if(tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;

                case R.id.tteight:
                    if(tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) {
                            pinPassword = String.valueOf(8);
                        } else {
                            pinPassword = pinPassword + String.valueOf(8);
                        }
                    }

                    if(tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;

                case R.id.ttnine:
                    if(tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) {
                            pinPassword = String.valueOf(9);
                        } else {
                            pinPassword = pinPassword + String.valueOf(9);
                        }
                    }

                    if(tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;

                case R.id.ttdel:
                    // Deletes only when one to three digits are entered; with zero there is
                    // nothing to remove.
                    if(tapCount < 4 && tapCount >0) {
                        // Decrementing first makes tapCount index the last lit dot. For example,
                        // after "123" the count goes from 3 to 2, dot 2 is dimmed and the string
                        // becomes "12". Deleting a single digit leaves an empty string, and later
                        // digits still append to it.
                        tapCount--;
                        dots[tapCount].setBackgroundResource(R.mipmap.dotinactive);
                        pinPassword = removeCharacterFromString(pinPassword);
                    }
                    break;
            }
        }catch (Exception e){}
    }

    /**
     * This method is used to remove last character from string
     */
    private String removeCharacterFromString(String str) {
        // Callers only reach this with at least one digit entered, so the string is never empty
        // here.
        return str.substring(0, str.length() - 1);
    }
}
