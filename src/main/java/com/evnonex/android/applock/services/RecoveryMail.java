/*
 * Emails a recovery code in the background. The intent service reads the recipient and code from
 * the start intent's extras and hands them to BackgroundMail, taking the SMTP username and
 * password from system properties.
 */
package com.evnonex.android.applock.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.creativityapps.gmailbackgroundlibrary.BackgroundMail;

public class RecoveryMail extends IntentService {

    public RecoveryMail() {
        // Names the worker thread that runs onHandleIntent for each queued intent.
        super("RecoveryCode");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The extra keys must match the sender's spelling exactly; a missing extra yields
            // null.
            String mail_id = intent.getStringExtra("recepaintMailId");
            String Recovery_Code = intent.getStringExtra("recoveryCode");

            // An exception and both callbacks are only logged, so the sender gets no result.
            BackgroundMail.newBuilder(this)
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
    }
}
