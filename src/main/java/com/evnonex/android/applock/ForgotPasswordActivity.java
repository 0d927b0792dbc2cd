/*
 * Lets the user regain access by emailing a one-time numeric code to the saved address and
 * checking what they type back. showforgotActivity wires two buttons that switch one layout
 * between an email step and a code step. Recover generates the code, keeps it in Recovery_Code,
 * shows the code inputs and sends the mail. Reset compares the entry and, on a match, opens
 * PasswordSetActivity as a new task. Both Back and the toolbar Up button report RESULT_OK to the
 * caller.
 */
package com.evnonex.android.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.creativityapps.gmailbackgroundlibrary.BackgroundMail;
import com.evnonex.android.applock.utils.AppLockUtils;

import java.security.SecureRandom;

import moe.banana.support.ToastCompat;

public class ForgotPasswordActivity extends AppCompatActivity {

    private Button Recover_Button, Reset;
    private EditText etEmail, recvr_text;
    /**
     * Recovery_Code holds the latest generated code and is cleared to null after a wrong entry;
     * mail_id is the stored address the code is mailed to.
     */
    private String Recovery_Code = null, mail_id = null, Recovery_Code_user = null;
    private TextView recvr, mailtext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Reset password");
        }

        showforgotActivity();

        // Only warns; the screen still opens offline, and the Recover button repeats the check
        // before each send.
        if (!isConnectedToInternet()) {
            ToastCompat.makeText(getApplicationContext(), "Please Check Internet Connection..", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same result as onBackPressed, so the caller sees RESULT_OK whichever way the
                // user leaves.
                setResult(Activity.RESULT_OK);
                finish();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLockUtils.setCustomTheme(this,findViewById(R.id.id_forgotPwLayout));
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Returns true as soon as any network the system reports is in the CONNECTED state; a missing
     * service, a null list or any thrown exception gives false.
     */
    private boolean isConnectedToInternet() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private void showforgotActivity() {
        etEmail = (EditText) findViewById(R.id.emailEdittext);
        // Reads the address saved by EmailSetUpActivity under the same file and key.
        mail_id = getSharedPreferences("MyPreferences", MODE_PRIVATE).getString("acc_email", "");
        etEmail.setText(mail_id);
        recvr_text = (EditText) findViewById(R.id.recovry_code);
        recvr = (TextView) findViewById(R.id.recvr);
        mailtext = (TextView) findViewById(R.id.mailtext);
        Reset = (Button) findViewById(R.id.button_reset);
        Recover_Button = (Button) findViewById(R.id.button_recover);
        Recover_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnectedToInternet()) {

                    // four-digit code in the range 1000..9999
                    int randomPIN = new SecureRandom().nextInt(9000) + 1000;
                    // Kept as text so it compares directly with the typed entry, e.g. 4821 becomes
                    // "4821".
                    Recovery_Code = String.valueOf(randomPIN);

                    try {
                        // The views switch to the code step before the mail is built, so that step
                        // appears even if building or sending throws.
                        Reset.setVisibility(View.VISIBLE);
                        recvr_text.setVisibility(View.VISIBLE);
                        recvr.setVisibility(View.VISIBLE);
                        Recover_Button.setVisibility(View.INVISIBLE);
                        etEmail.setVisibility(View.INVISIBLE);
                        mailtext.setVisibility(View.INVISIBLE);

                        // The recipient is mail_id from preferences, not the field's current text,
                        // and the SMTP login comes from JVM system properties; both callbacks only
                        // log, so the user is never told whether delivery worked.
                        BackgroundMail.newBuilder(ForgotPasswordActivity.this)
                                .withUsername(System.getProperty("mail.smtp.user"))
                                .withPassword(System.getProperty("mail.smtp.password"))
                                .withMailto(mail_id)
                                .withSubject("Lock app recovery code")
                                .withBody("This is your recovery code " + Recovery_Code)
                                .withOnSuccessCallback(new BackgroundMail.OnSuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Log.i("TAG", "onSuccess: ----->");
                                    }
                                })
                                .withOnFailCallback(new BackgroundMail.OnFailCallback() {
                                    @Override
                                    public void onFail() {
                                        Log.i("TAG", "onFail: ----->");

                                    }
                                })
                                .send();
                    } catch (Exception e) {
                        Log.e("SendMail", e.getMessage(), e);
                    }

                    // Shown as soon as send() returns, whatever the mail callbacks later report.
                    ToastCompat.makeText(getApplicationContext(), "Check your email, enter recovery code here.", Toast.LENGTH_SHORT).show();

                } else {
                    ToastCompat.makeText(getApplicationContext(), "Check your internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank entry is ignored without any message.
                if (!recvr_text.getText().toString().contentEquals("")) {
                    Recovery_Code_user = recvr_text.getText().toString();
                    if (Recovery_Code_user.length() == 0) {
                        ToastCompat.makeText(getApplicationContext(), "Please enter recovery code", Toast.LENGTH_SHORT).show();
                    } else if (Recovery_Code.equals(Recovery_Code_user)) {
                        Intent i = new Intent(ForgotPasswordActivity.this, PasswordSetActivity.class);
                        // Clearing the task keeps Back on the new screen from returning here;
                        // FirstTimePWSet true makes that screen title itself "Set Password".
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("FirstTimePWSet", true);
                        startActivity(i);
                        finish();
                    } else {
                        ToastCompat.makeText(getApplicationContext(), "Incorrect recovery code", Toast.LENGTH_SHORT).show();
                        // A wrong entry discards the code and returns the layout to the email
                        // step, so each code allows one attempt and a new one must be requested.
                        Recovery_Code = null;
                        Reset.setVisibility(View.INVISIBLE);
                        recvr_text.setVisibility(View.INVISIBLE);
                        recvr.setVisibility(View.INVISIBLE);
                        Recover_Button.setVisibility(View.VISIBLE);
                        etEmail.setVisibility(View.VISIBLE);
                        mailtext.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
}
