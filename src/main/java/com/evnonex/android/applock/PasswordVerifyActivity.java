/*
 * Gates entry behind the stored credential, either a drawn pattern or a four-digit PIN, chosen by
 * the "pwType" preference, and sends the user to account setup when no "acc_email" is saved.
 * onCreate loads the preferences and views, and onResume picks the input mode each time the screen
 * returns, wiring either the Lock9View callback or the keypad. Input is compared with the
 * "password" preference. A match either opens HomeActivity as a fresh task or, when started with
 * "isLockedApp", only finishes. Five misses set isWrongPwWaiting and start a 30-second
 * CountDownTimer whose finish resets the counter, so the miss count and lockout flag are the state
 * both input paths share.
 */
package com.evnonex.android.applock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.android.applock.utils.AppLockUtils;

import lock9.Lock9View;

import moe.banana.support.ToastCompat;

public class PasswordVerifyActivity extends AppCompatActivity implements View.OnClickListener {
    private CountDownTimer downTimer;
    private Lock9View lock9View;
    /**
     * Static, so the miss count is shared by every instance of this activity and survives the
     * activity being recreated in the same process. It goes back to zero only when the lockout
     * countdown finishes, not on a correct entry.
     */
    private static int wrongPwCount = 0;
    private static String strLastPw;
    private TextView tvCountDown, tvCountDownLock;
    /**
     * isWrongPwWaiting stays true from the fifth miss until the countdown ends, and both the
     * pattern callback and onClick ignore input while it is set.
     */
    private boolean isLockedApp, isWrongPwWaiting = false;
    private SharedPreferences sharedPreferences;
    private ImageView[] dots;
    private LinearLayout dotsLayout, pinCodeLayout;
    /**
     * tapCount is the number of PIN digits entered so far (0 to 4) and also the index of the next
     * dot to light.
     */
    private int tapCount = 0;
    /**
     * pinPassword holds the digits entered so far and is null while none are entered, which is why
     * each digit case assigns the first digit instead of appending to it.
     */
    private String strPWType, pinPassword = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        strLastPw = sharedPreferences.getString("password", "");
        String email = sharedPreferences.getString("acc_email", null);

        if (email == null) {
            startActivity(new Intent(PasswordVerifyActivity.this, PasswordSetActivity.class).putExtra("FirstTimePWSet", true));
            finish();
        }


        setContentView(R.layout.app_lock_activity_verify_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tvCountDown         = (TextView) findViewById(R.id.tvTimerView);
        tvCountDownLock     = (TextView) findViewById(R.id.textViewCount);

        // Decides what a correct entry does: true only finishes this screen, false also launches
        // HomeActivity.
        isLockedApp         = getIntent().getBooleanExtra("isLockedApp", false);
        pinCodeLayout       = (LinearLayout) findViewById(R.id.pinCodeLayout);
        lock9View = (Lock9View) findViewById(R.id.lock_9_view);
        AppLockUtils.setCustomTheme(this, findViewById(R.id.id_pass_verify));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a type changed elsewhere applies when the user comes back;
        // if it is null, neither branch runs and no input is wired.
        strPWType = sharedPreferences.getString("pwType", null);

        if (strPWType != null) {
            // Clears any partial PIN so a user who leaves mid-entry starts over; the dots are
            // rebuilt inactive by addBottomDots in the PIN branch.
            tapCount = 0;
            pinPassword = null;
            if (strPWType.contentEquals("pwTypePattern")) {
                tvCountDownLock.setVisibility(View.VISIBLE);
                pinCodeLayout.setVisibility(View.GONE);
                lock9View.setVisibility(View.VISIBLE);
                tvCountDown.setText("Draw pattern");
                lock9View.setCallBack(new Lock9View.CallBack() {
                    @Override
                    public void onFinish(String password) {

                        // Patterns drawn during the lockout are dropped without counting as
                        // misses.
                        if (!isWrongPwWaiting) {

                            // The stored password is read at each attempt and compared with the
                            // string Lock9View reports for the drawn pattern.
                            if (sharedPreferences.getString("password", "").equals(password)) {
                                if (isLockedApp == false) {
                                    Intent i = new Intent(PasswordVerifyActivity.this,
                                            HomeActivity.class);
                                    // NEW_TASK together with CLEAR_TASK clears the existing task
                                    // so HomeActivity becomes its root, and Back does not return
                                    // to this screen.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.putExtra("isLoggedIn", true);
                                    startActivity(i);
                                }

                                finish();
                            } else {
                                wrongPwCount++;

                                // On the fifth miss the view is disabled, the flag is set and the
                                // countdown is shown in tvCountDownLock; misses one to four only
                                // show a toast.
                                if (wrongPwCount >= 5) {
                                    lock9View.setEnabled(false);
                                    isWrongPwWaiting = true;
                                    showCountDown(tvCountDownLock);
                                    lock9View.setcallOnDrawValueFalse();
                                    ToastCompat.makeText(getApplicationContext(), "5 times wrong Pattern", Toast.LENGTH_SHORT).show();
                                } else {
                                    ToastCompat.makeText(getApplicationContext(), "Wrong Pattern Try Again", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    }
                });

            } else if (strPWType.contentEquals("pwTypePin")) {
                ToastCompat.makeText(getApplicationContext(), "Please enter password", Toast.LENGTH_SHORT).show();
                tvCountDownLock.setVisibility(View.GONE);
                tvCountDown.setText("Enter pincode");
                pinCodeLayout.setVisibility(View.VISIBLE);
                lock9View.setVisibility(View.GONE);
                // initView must run before addBottomDots because it assigns dotsLayout, which
                // addBottomDots clears and fills.
                initView();
                addBottomDots();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_lock_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_forgot) {
            Intent in = new Intent(PasswordVerifyActivity.this, ForgotPasswordActivity.class);
            startActivity(in);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showCountDown(final TextView tv) {
        // Runs 30000 ms with a tick every 1000 ms; the text shows whole seconds by integer
        // division, so 29500 ms remaining displays as 29.
        downTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                if (tv != null) {
                    tv.setText("please try after " + millisUntilFinished / 1000);
                }
            }

            @Override
            public void onFinish() {
                // The only place the miss counter and lockout flag are reset, so a new round of
                // five attempts starts here for both pattern and PIN.
                wrongPwCount = 0;
                isWrongPwWaiting = false;
                if (tv != null) {
                    tv.setText("Now try again");
                }
                // Called whichever mode started the countdown.
                lock9View.setcallOnDrawValueTrue();
            }

        }.start();
    }

    private void initView() {

        // Kept in a field because addBottomDots fills this layout with the indicator dots.
        dotsLayout  = (LinearLayout) findViewById(R.id.layoutDots);

        TextView tt0 = (TextView) findViewById(R.id.ttzero);
        tt0.setOnClickListener(this);

        TextView tt1 = (TextView) findViewById(R.id.ttone);
        tt1.setOnClickListener(this);

        TextView tt2 = (TextView) findViewById(R.id.tttwo);
        tt2.setOnClickListener(this);

        TextView tt3 = (TextView) findViewById(R.id.ttthree);
        tt3.setOnClickListener(this);

        TextView tt4 = (TextView) findViewById(R.id.ttfour);
        tt4.setOnClickListener(this);

        TextView tt5 = (TextView) findViewById(R.id.ttfive);
        tt5.setOnClickListener(this);

        TextView tt6 = (TextView) findViewById(R.id.ttsix);
        tt6.setOnClickListener(this);

        TextView tt7 = (TextView) findViewById(R.id.ttseven);
        tt7.setOnClickListener(this);

        TextView tt8 = (TextView) findViewById(R.id.tteight);
        tt8.setOnClickListener(this);

        TextView tt9 = (TextView) findViewById(R.id.ttnine);
        tt9.setOnClickListener(this);

        // The delete key is a LinearLayout rather than a TextView, but it shares the same click
        // handler.
        LinearLayout ttDelete = (LinearLayout) findViewById(R.id.ttdel);
        ttDelete.setOnClickListener(this);

    }

    private void addBottomDots() {
        // Four dots match the four-digit length that onClick enforces before calling savePin.
        dots = new ImageView[4];
        // Clearing first keeps repeated onResume calls from stacking extra dots.
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);
            // Ids 0 to 3 are set by hand; the dots are found through the dots array, not by id.
            dots[i].setId(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i == 0) {
                lp.setMargins(0, 0, 0, 0);
            } else {
                // Every dot after the first gets a 15-pixel left margin, since LayoutParams
                // margins are in pixels.
                lp.setMargins(15, 0, 0, 0);
            }
            dots[i].setLayoutParams(lp);
            dots[i].setBackgroundResource(R.mipmap.dotinactive);
            dotsLayout.addView(dots[i]);
        }
    }

    private void savePin(String pinString) {
       // Compares the four entered digits with the stored password; a match behaves like a correct
       // pattern, launching HomeActivity only when isLockedApp is false.
       if(sharedPreferences.getString("password", "").contentEquals(pinString)){
           if (isLockedApp == false) {
               Intent i = new Intent(PasswordVerifyActivity.this,
                       HomeActivity.class);
               i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
               i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
               i.putExtra("isLoggedIn", true);
               startActivity(i);
           }

           finish();
       }

       else {
           // On a mismatch the entry is wiped: tapCount returns to 0, every dot goes inactive and
           // pinPassword goes back to null, so the next tap starts a new PIN.
           tapCount = 0;
           for (final ImageView dot : dots) {
               dot.setBackgroundResource(R.mipmap.dotinactive);
           }
           pinPassword = null;
           wrongPwCount++;
           // The fifth miss starts the 30-second countdown in tvCountDown, replacing the "Enter
           // pincode" prompt; the keypad stays blocked through isWrongPwWaiting until the timer
           // finishes.
           if (wrongPwCount >= 5) {
               isWrongPwWaiting = true;
               showCountDown(tvCountDown);
               ToastCompat.makeText(getApplicationContext(), "5 times wrong pincode", Toast.LENGTH_SHORT).show();
           } else {
               ToastCompat.makeText(PasswordVerifyActivity.this, "Pincode did not matched", Toast.LENGTH_SHORT).show();
           }
       }
    }

    @Override
    public void onClick(View v) {

        // Every key press is ignored during the lockout, including delete.
        if (!isWrongPwWaiting) {
            switch (v.getId()) {
                // Each digit case does the same thing: if fewer than four digits are entered, it
                // lights the dot at tapCount, increments tapCount and appends the digit. Pressing
                // 1, 2, 3, 4 builds "1", "12", "123", then "1234".
                case R.id.ttzero:
                    if (tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) pinPassword = String.valueOf(0);
                        else pinPassword = pinPassword + String.valueOf(0);
                    }
                    // Checked after the append, so savePin runs as soon as the fourth digit lands.
                    // A failed check resets tapCount to 0, so this never fires twice for one
                    // entry.
                    if (tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;
                case R.id.ttone:
                    if (tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) pinPassword = String.valueOf(1);
                        else pinPassword = pinPassword + String.valueOf(1);
                    }
                    if (tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;
                case R.id.tttwo:
                    if (tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) pinPassword = String.valueOf(2);
                        else pinPassword = pinPassword + String.valueOf(2);
                    }
                    if (tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;
                case R.id.ttthree:
                    if (tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) pinPassword = String.valueOf(3);
                        else pinPassword = pinPassword + String.valueOf(3);
                    }
                    if (tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;
                case R.id.ttfour:
                    if (tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) pinPassword = String.valueOf(4);
                        else pinPassword = pinPassword + String.valueOf(4);
                    }
                    if (tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;
                case R.id.ttfive:
                    if (tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) pinPassword = String.valueOf(5);
                        else pinPassword = pinPassword + String.valueOf(5);
                    }
                    if (tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;
                case R.id.ttsix:
                    if (tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) pinPassword = String.valueOf(6);
                        else pinPassword = pinPassword + String.valueOf(6);
                    }
                    if (tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;
                case R.id.ttseven:
                    if (tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) pinPassword = String.valueOf(7);
                        else pinPassword = pinPassword + String.valueOf(7);
                    }
                    if (tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;
                case R.id.tteight:
                    if (tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) pinPassword = String.valueOf(8);
                        else pinPassword = pinPassword + String.valueOf(8);
                    }
                    if (tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;
                case R.id.ttnine:
                    if (tapCount < 4) {
                        dots[tapCount].setBackgroundResource(R.mipmap.doactive);
                        tapCount++;
                        if (pinPassword == null) pinPassword = String.valueOf(9);
                        else pinPassword = pinPassword + String.valueOf(9);
                    }
                    if (tapCount == 4) {
                        savePin(pinPassword);
                    }
                    break;
                case R.id.ttdel:
                    // When tapCount is 0, pinPassword is null and nothing is removed, so
                    // removeCharacterFromString is never given a null or empty string. Deleting
                    // from "123" leaves "12", with tapCount back at 2 and the third dot inactive.
                    if (tapCount < 4) {
                        if (tapCount > 0) {
                            tapCount--;
                            dots[tapCount].setBackgroundResource(R.mipmap.dotinactive);
                            pinPassword = removeCharacterFromString(pinPassword);
                        }
                    }

                    break;
            }
        }
    }


    /**
     * Returns the string without its last character, for example "12" from "123". The caller
     * guarantees at least one character.
     */
    private String removeCharacterFromString(String str) {
        int len = str.length();
        str = str.substring(0, len - 1);
        return str;
    }
}
