package com.galmenex.AskMeTellMe;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galmenex.AskMeTellMe.models.CouponAccount;

import java.net.URL;

/**
 * Fairly straight forward activity that simply takes in 3 passwords from user:
 * <p/>
 * -enter current password
 * -enter new password
 * -enter new password again
 * <p/>
 * 'change' button: if the new passwords match, the change is sent to the
 * server; on success the new password is stored in shared preferences and
 * the activity returns. The result message is shown either way.
 */
public class SettingsChangeCouponAccountPasswordActivity extends AmtmBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.settings_change_coupon_account_password);


        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(getString(R.string.tv_change_pass_title));


        Button change_password = (Button) findViewById(R.id.b_change_password);
        change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChangePasswordBgTask().execute();
            }
        });

    }


    class ChangePasswordBgTask extends AsyncTask<Void, Void, Void> {
        CouponAccount ca;
        boolean passMatches = false;

        @Override
        protected Void doInBackground(Void... params) {
            EditText editText;
            String currentPass, newPass, newPassConfirm;

            editText = (EditText) findViewById(R.id.et_change_pass_current_pass);
            currentPass = editText.getText().toString();

            editText = (EditText) findViewById(R.id.et_change_pass_new_pass);
            newPass = editText.getText().toString();

            editText = (EditText) findViewById(R.id.et_change_pass_new_pass_confirm);
            newPassConfirm = editText.getText().toString();

            passMatches = newPass.equals(newPassConfirm);
            if (passMatches) {
                URL url = UrlHelper.getChangeCouponAccountPasswordUrl(getSessionKey(), currentPass, newPass);
                ca = xmlHelper.getCouponAccount(url);

                // if result OK, update sp with new password
                if (ca.resultOk()) {
                    SharedPreferences.Editor ed = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE).edit();
                    ed.putString("com.galmenex.AskMeTellMe.password", newPass);
                    ed.commit();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (passMatches) {
                if (ca.resultOk()) {
                    SettingsChangeCouponAccountPasswordActivity.this.setResult(RESULT_OK);
                    SettingsChangeCouponAccountPasswordActivity.this.finish();
                }
                Toast.makeText(SettingsChangeCouponAccountPasswordActivity.this, ca.resultMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SettingsChangeCouponAccountPasswordActivity.this, "Passwords don't match", Toast.LENGTH_LONG).show();
            }

        }

    }
}
