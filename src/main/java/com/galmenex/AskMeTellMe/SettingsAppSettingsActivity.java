/*
 * Shows and refreshes the user's linked Facebook and Twitter identities and coupon account login,
 * and lets the user link accounts, manage the coupon account and switch background polling.
 * RefreshAppSettingsBgTask does the server work off the UI thread: getUserFromXml and then
 * loginToCouponAccount fill the user and ca fields and update shared preferences. After that,
 * populateUserInfo and populateCouponAccountFields write the results into the views while the
 * refresh icon spins. Refreshes run on creation, from the refresh icon, after a sub-screen returns
 * RESULT_OK and after a successful Facebook login. The fb_created and tw_created flags set along
 * the way gate the auto-update checkbox, which starts or stops ResponsesPollService.
 */
package com.galmenex.AskMeTellMe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.galmenex.AskMeTellMe.models.CouponAccount;
import com.galmenex.AskMeTellMe.models.User;
import com.galmenex.AskMeTellMe.service.ResponsesPollService;

import java.net.URL;

/**
 * This is the main Settings window that shows:
 * -FB user info
 * -autoupdate setting
 * -Twitter user info
 * -Coupon account user info
 * <p/>
 * returning to this screen, the data will be refreshed
 */
public class SettingsAppSettingsActivity extends AmtmBaseActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult. onActivityResult singles out only the login
     * and create codes; the other two just lead to a refresh.
     */
    private final int REQUEST_TWITTER_LOGIN = 0;
    private final int REQUEST_CA_LOGIN = 1;
    private final int REQUEST_CA_CREATE = 2;
    private final int REQUEST_CA_CHANGE_PASS = 3;

    // Facebook application ID
    final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Coupon account from the last refresh. It stays null until loginToCouponAccount first runs,
     * which is why the forgot-password branch tests for null.
     */
    CouponAccount ca;
    /**
     * User info from the server, replaced by each refresh and by a Facebook login. It is read on
     * the UI thread after the task that set it has finished.
     */
    User user;

    /**
     * Set on each Facebook button click so that LoginDialogListener can read the access token of
     * that same session.
     */
    Facebook facebook;
    ImageView refreshButton;

    SharedPreferences prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.settings_app_settings);

        // The same preferences file that the delete task below and the change-password screen
        // write, so stored credentials and flags are shared between them.
        prefs = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE);


        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(getString(R.string.tv_app_settings_title));


        refreshButton = (ImageView) findViewById(R.id.refresh);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(this);

        // button for launching the facebook dialog
        Button b = (Button) findViewById(R.id.b_facebook_config);
        b.setOnClickListener(this);

        b = (Button) findViewById(R.id.b_twitter_login);
        b.setOnClickListener(this);

        b = (Button) findViewById(R.id.b_app_settings_create_coupon_account);
        b.setOnClickListener(this);

        b = (Button) findViewById(R.id.b_app_settings_login_coupon_account);
        b.setOnClickListener(this);

        b = (Button) findViewById(R.id.b_app_settings_change_password);
        b.setOnClickListener(this);

        b = (Button) findViewById(R.id.b_app_settings_forgot_password);
        b.setOnClickListener(this);

        b = (Button) findViewById(R.id.b_app_settings_delete_coupon_account);
        b.setOnClickListener(this);

        CheckBox cb = (CheckBox) findViewById(R.id.cb_auto_update);
        cb.setOnClickListener(this);
        // Mirrors the stored auto-update choice, which defaults to false when it has never been
        // set.
        if (prefs.getBoolean("com.galmenex.AskMeTellMe.auto_update", false)) cb.setChecked(true);


        Button button = (Button) findViewById(R.id.legal_notices_button);
        button.setOnClickListener(this);


        // First load of the user and coupon account. Until it finishes, the views keep their
        // layout contents.
        new RefreshAppSettingsBgTask().execute();
    }


    @Override
    public void onClick(View v) {
        // Only the auto-update branch writes through this editor, and it commits each change at
        // once.
        SharedPreferences.Editor editor = prefs.edit();


        switch (v.getId()) {
            case R.id.refresh:
                new RefreshAppSettingsBgTask().execute();
                break;
            case R.id.b_facebook_config:
                // A fresh client is made per click, and authorize reports back through
                // LoginDialogListener.
                facebook = new Facebook();

                facebook.authorize(this, FB_APP_ID,
                        new String[]{"offline_access", "publish_stream", "read_stream"},
                        new LoginDialogListener());
                break;
            case R.id.b_twitter_login:
                Intent i = new Intent(this, SettingsTwitterLoginActivity.class);
                startActivityForResult(i, REQUEST_TWITTER_LOGIN);
                break;
            case R.id.b_app_settings_create_coupon_account:
                i = new Intent(this, SettingsCreateCouponAccountActivity.class);
                startActivityForResult(i, REQUEST_CA_CREATE);
                break;
            case R.id.b_app_settings_login_coupon_account:
                i = new Intent(this, SettingsLoginCouponAccountActivity.class);
                startActivityForResult(i, REQUEST_CA_LOGIN);
                break;
            case R.id.b_app_settings_change_password:
                i = new Intent(this, SettingsChangeCouponAccountPasswordActivity.class);
                startActivityForResult(i, REQUEST_CA_CHANGE_PASS);
                break;
            case R.id.b_app_settings_forgot_password:
                // the account is only known once the first refresh has finished
                if (ca != null && ca.isLoggedIn()) {
                    i = new Intent(this, SettingsResetPasswordActivity.class);
                    startActivity(i);
                }
                break;
            case R.id.b_app_settings_delete_coupon_account:
                // Deletion needs the account password, typed into a masked field in this dialog.
                // OK passes the text as the delete task's only parameter; Cancel does nothing.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Delete Account");
                alert.setMessage("Enter password to DELETE this account");

                // Set an EditText view to get user input
                final EditText input = new EditText(this);
                input.setTransformationMethod(new PasswordTransformationMethod());
                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        new DeleteCouponAccountBgTask().execute(value);
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
                alert.show();
                break;
            case R.id.cb_auto_update:
                // Auto-update counts as allowed once either social network has ever been linked,
                // as recorded by the fb_created and tw_created flags.
                boolean hasSetupSocialNetwork = false;
                if (prefs.getBoolean("com.galmenex.AskMeTellMe.fb_created", false) || prefs.getBoolean("com.galmenex.AskMeTellMe.tw_created", false))
                    hasSetupSocialNetwork = true;

                CheckBox cb = (CheckBox) findViewById(R.id.cb_auto_update);
                // The checkbox has already flipped when this runs, so isChecked gives the new
                // state. Example: checking it with neither flag set shows the toast, and toggle()
                // flips it back, so nothing is stored and no service starts.
                if (cb.isChecked() && !hasSetupSocialNetwork) {

                    Toast.makeText(this, "You must configure a social network to send questions and receive responses", Toast.LENGTH_LONG).show();
                    cb.toggle();
                } else if (cb.isChecked()) {
                    Toast.makeText(this, getString(R.string.toast_bg_service_start), Toast.LENGTH_SHORT).show();
                    // The choice is saved so that the next onCreate shows the box checked.
                    editor.putBoolean("com.galmenex.AskMeTellMe.auto_update", true).commit();

                    startService(new Intent(this, ResponsesPollService.class));
                } else {
                    Toast.makeText(this, getString(R.string.toast_bg_service_stop), Toast.LENGTH_SHORT).show();
                    editor.putBoolean("com.galmenex.AskMeTellMe.auto_update", false).commit();
                    stopService(new Intent(this, ResponsesPollService.class));
                }
                break;
            case R.id.legal_notices_button:
                startActivity(new Intent(this, LegalNoticesActivity.class));
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed sub-screens leave the stored state and views as they were; any
        // RESULT_OK reloads everything.
        if (resultCode == RESULT_OK) {
            // a caller waiting for a coupon account login (buying a coupon) goes on when it returns
            if (requestCode == REQUEST_CA_LOGIN || requestCode == REQUEST_CA_CREATE) setResult(RESULT_OK);
            new RefreshAppSettingsBgTask().execute();
        }
    }


    /**
     * Runs on the background thread of RefreshAppSettingsBgTask. The linked flags are only raised
     * here and never cleared, so a network that is no longer linked on the server keeps its flag.
     */
    void getUserFromXml() {
        URL url = UrlHelper.getUserInfoUrl(getDeviceString());
        user = xmlHelper.getUser(url);

        if (user.fbLoggedIn()) {
            if (!prefs.getBoolean("com.galmenex.AskMeTellMe.fb_created", false))
                prefs.edit().putBoolean("com.galmenex.AskMeTellMe.fb_created", true).commit();
        }

        if (user.twLoggedIn()) {
            if (!prefs.getBoolean("com.galmenex.AskMeTellMe.tw_created", false))
                prefs.edit().putBoolean("com.galmenex.AskMeTellMe.tw_created", true).commit();
        }
    }

    /**
     * Views for a network that is not linked keep whatever text they already had; nothing is
     * cleared here.
     */
    void populateUserInfo() {
        TextView tv;


        //if fb is logged in, display it in text field
        if (user.fbLoggedIn()) {
            tv = (TextView) findViewById(R.id.tv_facebook_username);
            tv.setText(user.fbId());
        }

        if (user.twLoggedIn()) {
            tv = (TextView) findViewById(R.id.tv_twitter_username);
            tv.setText(user.twId());
        }
    }

    /**
     * Logs in again in the background with the username and password kept in preferences. If
     * either is missing, no request is made and ca keeps its earlier value, or a new empty account
     * on the first run. Either way the outcome is written to ca_logged_in, and on success the
     * server's session key is stored under session_key.
     */
    private void loginToCouponAccount() {
        if (ca == null) ca = new CouponAccount();

        String login = prefs.getString("com.galmenex.AskMeTellMe.username", null);
        String password = prefs.getString("com.galmenex.AskMeTellMe.password", null);

        URL url;
        if (password != null && login != null) {
            url = UrlHelper.getLoginCouponAccountUrl(login, password, getDeviceString());
            ca = xmlHelper.getCouponAccount(url);
        }

        if (ca.isLoggedIn()) {
            prefs.edit().putBoolean("com.galmenex.AskMeTellMe.ca_logged_in", true).commit();
            prefs.edit().putString("com.galmenex.AskMeTellMe.session_key", ca.sessionKey()).commit();
        } else {
            prefs.edit().putBoolean("com.galmenex.AskMeTellMe.ca_logged_in", false).commit();
        }
    }

    /**
     * Expects ca to be set, which loginToCouponAccount does earlier in the same refresh. A
     * logged-out account empties the email view.
     */
    private void populateCouponAccountFields() {
        // show the coupon account login, if logged in
        TextView tv = (TextView) findViewById(R.id.tv_app_settings_email);

        if (ca.isLoggedIn()) tv.setText(ca.login());
        else {
            tv.setText("");
        }
    }


    /**
     * Deletes the coupon account using the session key and the password typed in the dialog,
     * spinning the refresh icon meanwhile.
     */
    class DeleteCouponAccountBgTask extends AsyncTask<String, Void, Void> {

        /**
         * Shadows the activity's ca field, so a deletion leaves that field unchanged until the
         * next refresh replaces it.
         */
        CouponAccount ca;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Animation rotateAnimation;
            rotateAnimation = AnimationUtils.loadAnimation(SettingsAppSettingsActivity.this, R.anim.b_refresh);
            refreshButton.startAnimation(rotateAnimation);
        }

        @Override
        protected Void doInBackground(String... params) {
            URL url = UrlHelper.getDeleteCouponAccountUrl(getSessionKey(), params[0]);
            ca = xmlHelper.getCouponAccount(url);

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // On success the stored username, password and zip are overwritten with empty strings
            // and ca_logged_in is cleared, so the screen shows no account.
            if (ca != null && ca.resultOk()) {
                // clear SharedPref
                SharedPreferences.Editor edit = getSharedPreferences("com.galmenex.AskMeTellMe.amtm_prefs", MODE_PRIVATE).edit();
                edit.putBoolean("com.galmenex.AskMeTellMe.ca_logged_in", false);
                edit.putString("com.galmenex.AskMeTellMe.password", "");
                edit.putString("com.galmenex.AskMeTellMe.zip", "");
                edit.putString("com.galmenex.AskMeTellMe.username", "");
                edit.commit();

                // clear email view
                TextView tv = (TextView) findViewById(R.id.tv_app_settings_email);
                tv.setText("");
            }
            // The server's message is shown for success and failure alike.
            Toast.makeText(SettingsAppSettingsActivity.this, ca.resultMessage(), Toast.LENGTH_LONG).show();
            refreshButton.clearAnimation();
        }
    }


    /**
     * Facebook LoginDialogListener class
     */
    public class LoginDialogListener implements Facebook.DialogListener {
        /**
         * Runs after the Facebook dialog succeeds. The token is sent to the server, which answers
         * with the user, including its Facebook link state.
         */
        @Override
        public void onComplete(Bundle values) {
            // the server request runs off the UI thread, like the screen's other requests
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... unused) {
                    String fb_access_token = facebook.getAccessToken();
                    URL url = UrlHelper.getFacebookLoginUrl(fb_access_token, getDeviceString());
                    user = xmlHelper.getUser(url);
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    // Sets fb_created at once, so the auto-update checkbox can be switched on
                    // without waiting for the refresh.
                    if (user.fbLoggedIn()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_fb_success), Toast.LENGTH_SHORT).show();
                        TextView tv = (TextView) findViewById(R.id.tv_facebook_username);
                        tv.setText(user.fbId());
                        prefs.edit().putBoolean("com.galmenex.AskMeTellMe.fb_created", true).commit();

                        // refresh userinfo
                        new RefreshAppSettingsBgTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_fb_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }

        @Override
        public void onFacebookError(FacebookError e) {
            // Errors from the Facebook library are shown to the user as their text, while a cancel
            // is only logged.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(DialogError e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Log.d("AMTM", "Facebook login cancelled by user");
        }
    }


    /**
     * The single refresh path. Its background steps run in order, user first and then coupon
     * account, and the views are filled only after both have finished.
     */
    class RefreshAppSettingsBgTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Animation rotateAnimation;
            rotateAnimation = AnimationUtils.loadAnimation(SettingsAppSettingsActivity.this, R.anim.b_refresh);
            refreshButton.startAnimation(rotateAnimation);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            getUserFromXml();
            loginToCouponAccount();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            populateUserInfo();
            populateCouponAccountFields();
            // Stopping the animation last marks the end of the refresh.
            refreshButton.clearAnimation();
        }
    }
}
