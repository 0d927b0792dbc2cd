/*
 * Collects and saves the email address for the app's account. The field is prefilled from the
 * stored "acc_email" preference or, failing that, from the first Google account on the device. On
 * Save, the text is validated and written back. The isEmailSettings extra decides where the screen
 * goes next: it either returns to the caller or starts a fresh HomeActivity task.
 */
package com.evnonex.android.applock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evnonex.android.applock.utils.AppLockUtils;

public class EmailSetUpActivity extends AppCompatActivity {

    private EditText et;
    private SharedPreferences preferences;
    /**
     * Set from the launching intent; true means the screen was opened to edit an existing address,
     * so saving just closes it.
     */
    private boolean isEmailSettings = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_set_up);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Setup Email");
        et = (EditText) findViewById(R.id.editText);
        preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        // The null default separates a never-saved address from a saved one; only in the
        // never-saved case is a device account offered as a suggestion.
        String prevEmail = preferences.getString("acc_email", null);
        if(prevEmail!=null){
            et.setText(prevEmail);
        }else {

            AccountManager am = AccountManager.get(this); // "this" references the current Context
            // Only Google-type accounts are queried; with none on the device the field stays
            // empty.
            Account[] accounts = am.getAccountsByType("com.google");
            if (accounts.length > 0) {
                et.setText(accounts[0].name);
            }
        }
        if(getIntent()!=null) {
            isEmailSettings = getIntent().getBooleanExtra("isEmailSettings",false);
        }
        // Puts the cursor after any prefilled text so typing appends to it.
        et.setSelection(et.getText().length());
        Button btnSave = (Button) findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isValidEmail(et.getText().toString())) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("acc_email", et.getText().toString());
                    // apply() writes asynchronously; ForgotPasswordActivity reads this same file
                    // and key to address the recovery mail.
                    editor.apply();
                    if(isEmailSettings){
                        finish();
                    }else {
                        Intent i = new Intent(EmailSetUpActivity.this, HomeActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the existing task, so Back from
                        // HomeActivity does not return to this setup screen.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }else {
                    Toast.makeText(EmailSetUpActivity.this, "Invalid email id", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLockUtils.setCustomTheme(this,findViewById(R.id.emailSetUpLayout));
    }

    /**
     * Null yields false; otherwise matches() requires the whole text to fit the platform email
     * pattern, so text that merely contains an address is rejected.
     */
    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
