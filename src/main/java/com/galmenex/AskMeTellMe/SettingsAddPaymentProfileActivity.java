/*
 * Collects card details for a new payment profile from a form and submits them off the UI thread
 * together with the stored session key. A click on the create button starts
 * CreatePaymentProfileBgTask, which shows a progress dialog, builds a PaymentProfile from the five
 * text fields and sends it through UrlHelper and xmlHelper. It then either clears the form and
 * finishes with RESULT_OK, or shows the profile's error message as a toast.
 */
package com.galmenex.AskMeTellMe;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galmenex.AskMeTellMe.models.PaymentProfile;

import java.net.URL;

public class SettingsAddPaymentProfileActivity extends AmtmBaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.settings_add_payment_profile);

        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(getString(R.string.tv_add_payment_profile_title));

        Button b = (Button) findViewById(R.id.b_create_payment_profile);
        b.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_create_payment_profile:
                // A new task is made on each click, because an AsyncTask instance can be executed
                // only once; repeated clicks can therefore run several requests side by side.
                new CreatePaymentProfileBgTask().execute();
                break;
        }
    }

    class CreatePaymentProfileBgTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created with the task, so each run has its own dialog, which onPostExecute dismisses
         * after either outcome.
         */
        final ProgressDialog dialog = new ProgressDialog(SettingsAddPaymentProfileActivity.this);
        /**
         * Starts null and is set twice in doInBackground: first to an empty profile, then to the
         * profile built from the server reply.
         */
        PaymentProfile pp;
        EditText et;

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.create_payment_profile_bg_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            pp = new PaymentProfile();

            String session_key = getSessionKey();
            // Without a session key nothing is sent, and onPostExecute checks the freshly built
            // profile that never reached the server.
            if (!session_key.equals("")) {
                pp.sessionKey(session_key);

                et = (EditText) findViewById(R.id.et_add_card_number);
                pp.cardNumber(et.getEditableText().toString());

                et = (EditText) findViewById(R.id.et_add_card_month);
                pp.cardExpirationMonth(et.getEditableText().toString());

                et = (EditText) findViewById(R.id.et_add_card_year);
                pp.cardExpirationYear(et.getEditableText().toString());

                et = (EditText) findViewById(R.id.et_add_card_name);
                pp.cardNameOnCard(et.getEditableText().toString());

                et = (EditText) findViewById(R.id.et_add_card_code);
                pp.cardCode(et.getEditableText().toString());

                // The URL is built from the filled-in profile. The returned profile replaces pp,
                // so wasCreated and errorMessage below reflect the server reply.
                URL url = UrlHelper.newPaymentProfileUrl(pp);
                pp = xmlHelper.newPaymentProfile(url, SettingsAddPaymentProfileActivity.this);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            // On success the five fields are emptied before the activity finishes and returns
            // RESULT_OK to its caller.
            if (pp.wasCreated()) {
                et = (EditText) findViewById(R.id.et_add_card_number);
                et.setText("");

                et = (EditText) findViewById(R.id.et_add_card_month);
                et.setText("");

                et = (EditText) findViewById(R.id.et_add_card_year);
                et.setText("");

                et = (EditText) findViewById(R.id.et_add_card_name);
                et.setText("");

                et = (EditText) findViewById(R.id.et_add_card_code);
                et.setText("");


                setResult(RESULT_OK);
                SettingsAddPaymentProfileActivity.this.finish();
            } else {
                Toast.makeText(SettingsAddPaymentProfileActivity.this, pp.errorMessage(), Toast.LENGTH_LONG).show();
            }

            // Dismissal runs after both branches, including after finish() has been called in the
            // success branch.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }
}
