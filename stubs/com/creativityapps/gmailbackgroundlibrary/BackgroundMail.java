/*
 * Stand-in for the gmail background mail library (not served on Maven Central), with only the
 * members this app calls. Written for this project: it sends the mail for real over SMTP through
 * JavaMail, to the host and port in the system properties mail.smtp.host and mail.smtp.port
 * (default localhost:25). The username is the sender.
 */
package com.creativityapps.gmailbackgroundlibrary;

import android.content.Context;
import android.os.Handler;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class BackgroundMail {

    public interface OnSuccessCallback {
        void onSuccess();
    }

    public interface OnFailCallback {
        void onFail();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Handler mainHandler;
        private String username, password, mailto, subject, body;
        private OnSuccessCallback onSuccessCallback;
        private OnFailCallback onFailCallback;

        private Builder(Context context) {
            mainHandler = new Handler(context.getMainLooper());
        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withMailto(String mailto) {
            this.mailto = mailto;
            return this;
        }

        public Builder withSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder withBody(String body) {
            this.body = body;
            return this;
        }

        public Builder withOnSuccessCallback(OnSuccessCallback onSuccessCallback) {
            this.onSuccessCallback = onSuccessCallback;
            return this;
        }

        public Builder withOnFailCallback(OnFailCallback onFailCallback) {
            this.onFailCallback = onFailCallback;
            return this;
        }

        /** Sends off the main thread, then calls back on the main thread. */
        public void send() {
            // Unlike the library, send checks no fields and shows no progress dialog; any
            // exception while building or sending the message ends in onFail.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean sent;
                    try {
                        Properties props = new Properties();
                        // The library always sends through Gmail's server over SSL; here the host
                        // and port come from system properties, with no encryption.
                        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
                        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
                        MimeMessage message = new MimeMessage(Session.getInstance(props));
                        message.setFrom(new InternetAddress(username));
                        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailto));
                        message.setSubject(subject);
                        message.setText(body);
                        Transport.send(message, username, password);
                        sent = true;
                    } catch (Exception e) {
                        sent = false;
                    }
                    final boolean success = sent;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success && onSuccessCallback != null) {
                                onSuccessCallback.onSuccess();
                            } else if (!success && onFailCallback != null) {
                                onFailCallback.onFail();
                            }
                        }
                    });
                }
            }, "BackgroundMail").start();
        }
    }
}
