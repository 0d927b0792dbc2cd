/*
 * Takes a new pattern password in two steps: the first drawing of at least four characters is
 * kept, the second must equal it, and only then are IS_PASSWORD_SET, PASSWORD and PASSWORD_TYPE
 * written to the MyPREFERENCES file. A mismatch sends the user back to the first step, while a
 * drawing that is too short leaves the current step unchanged. The isPasswordSet argument decides
 * what comes next: true, or no arguments at all, starts EmailSetUpActivity, while false finishes
 * the host activity.
 */
package com.evnonex.android.applock.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.android.applock.EmailSetUpActivity;
import com.evnonex.android.applock.R;
import com.evnonex.android.applock.data.AppLockConstants;

import lock9.Lock9View;

import moe.banana.support.ToastCompat;

public class SetPatternFragment extends Fragment {

    /**
     * These two flags hold the current step, and exactly one is true until the pattern is saved;
     * enteredPassword is meaningful only while the second step is active.
     */
    private boolean isEnteringFirstTime = true;
    private boolean isEnteringSecondTime = false;
    private String enteredPassword;
    private TextView textView;
    private boolean isPasswordSet;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getActivity().getSharedPreferences(AppLockConstants.MyPREFERENCES, Context.MODE_PRIVATE);
        if(getArguments() != null){
            isPasswordSet = getArguments().getBoolean("isPasswordSet");
        }else{
            // Missing arguments count as true, so the flow goes on to email setup.
            isPasswordSet = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pattern_set_password, container, false);

        Lock9View lock9View = (Lock9View) rootView.findViewById(R.id.lock_9_view);
        textView = (TextView) rootView.findViewById(R.id.textView);
        lock9View.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String password) {

                // A result shorter than four characters is rejected with a toast, and the user
                // stays on the same step, whether first or second.
                if (password.length() >= 4) {
                    if (isEnteringFirstTime) {
                        enteredPassword = password;
                        isEnteringFirstTime = false;
                        isEnteringSecondTime = true;
                        textView.setText("Re-Draw Pattern");
                    } else if (isEnteringSecondTime) {
                        if (enteredPassword.matches(password)) {

                            editor = sharedPreferences.edit();
                            editor.putBoolean(AppLockConstants.IS_PASSWORD_SET, true);
                            editor.putString(AppLockConstants.PASSWORD, enteredPassword);
                            editor.putString(AppLockConstants.PASSWORD_TYPE, AppLockConstants.PASSWORD_TYPE_PATTERN);
                            // apply writes to disk in the background, but reads of these
                            // preferences in this process already see the new values before the
                            // next screen starts.
                            editor.apply();

                            if(isPasswordSet){

                                Intent i = new Intent(getActivity(), EmailSetUpActivity.class);
                                startActivity(i);
                            }else{
                                getActivity().finish();
                            }

                        } else {
                            ToastCompat.makeText(getActivity(), "Both Pattern did not match - Try again", Toast.LENGTH_SHORT).show();
                            // Resetting both flags drops the first drawing, so the user must draw
                            // the pattern and confirm it again from the start.
                            isEnteringFirstTime = true;
                            isEnteringSecondTime = false;
                            textView.setText("Draw Pattern");
                        }
                    }
                } else {
                    ToastCompat.makeText(getActivity(), "Connect at least 4 dots. Try again", Toast.LENGTH_SHORT).show();
                }
            }

        });

        return rootView;
    }

}
