/*
 * Full-screen dialog without a title bar for logging in with the Parse SDK. onCreate inflates the
 * layout and routes its four buttons to onClick. Depending on the button, onClick closes the
 * dialog, starts a background login, switches to SignUpDialog, or opens the password reset flow. A
 * successful login records an analytics event and synchronises the device's stored speed test
 * history through MatchSpeedtests. The login button is disabled while a request is handled and is
 * re-enabled on every outcome.
 */
package org.torvodor.user;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestHistory;

/*
 *
 * This class creates the log in Dialog
 *
 */
public class LogInDialog extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    public Dialog d;
    private Button back;
    private Button logIn;
    private Button signUp;
    private Button passwordReset;
    private EditText username;
    private EditText password;

    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    /**
     * The activity is kept so that callbacks running after the click can still show toasts, error
     * dialogs and the sign-up dialog.
     */
    public LogInDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The content is set after the no-title request above, which is the order Android requires
        // for window features.
        this.setContentView(R.layout.user_login_view);

        // Stretches the dialog window to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        back = (Button) findViewById(R.id.login_button_back);
        back.setOnClickListener(this);

        logIn = (Button) findViewById(R.id.login_button_login);
        logIn.setOnClickListener(this);

        signUp = (Button) findViewById(R.id.login_button_signup);
        signUp.setOnClickListener(this);

        passwordReset = (Button) findViewById(R.id.login_button_reset_password);
        passwordReset.setOnClickListener(this);

        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.login_button_back) {
            dismiss();
        } else if (viewId == R.id.login_button_login) {

            // Disabled to block a second login request while one is pending. Every branch below
            // sets it clickable again.
            logIn.setClickable(false);

            String usernametxt = username.getText().toString();
            String passwordtxt = password.getText().toString();

            // Comparing case-insensitively with "" is just an emptiness check, so input made only
            // of spaces still passes.
            if (!usernametxt.equalsIgnoreCase("") && !passwordtxt.equalsIgnoreCase("")) {
                ParseUser.logInInBackground(usernametxt, passwordtxt, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        // A non-null user means the login succeeded. Otherwise the exception's
                        // message is shown through UserAccount.
                        if (user != null) {
                            Toast.makeText(activity,
                                    "Successfully Logged In",
                                    Toast.LENGTH_LONG).show();
                            createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryTorvoDorAccount,
                                    "Account",
                                    "LogInSuccess");
                            MatchSpeedtests matchSpeedtests = new MatchSpeedtests();
                            SpeedTestHistory speedTestHistory = new SpeedTestHistory();

                            // Synchronises the speed test history stored on the device with the
                            // newly logged-in account.
                            matchSpeedtests.SynchroniseSpeedTests(activity,
                                    speedTestHistory.getSpeedTestHistory(activity));
                            // Re-enabled before dismissing, so the button is usable if the dialog
                            // is shown again.
                            logIn.setClickable(true);
                            dismiss();
                        } else {
                            UserAccount userAccount = new UserAccount();
                            userAccount.customLoginError(activity,
                                    e.getMessage());
                            logIn.setClickable(true);

                        }
                    }
                });
            } else {
                UserAccount userAccount = new UserAccount();
                userAccount.informationMissing(activity);
                logIn.setClickable(true);
            }
        } else if (viewId == R.id.login_button_signup) {
            // The sign-up dialog is shown with a transparent background before this one is
            // dismissed, so the two dialogs swap in place.
            SignUpDialog signUpDialog = new SignUpDialog(activity);
            signUpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            signUpDialog.show();
            dismiss();
        } else if (viewId == R.id.login_button_reset_password) {
            UserAccount userAccount = new UserAccount();
            userAccount.resetPasswordDialog(activity);
            createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryTorvoDorAccount,
                    "Account",
                    "ResetPassword");
            // Closes the login dialog once the reset dialog has been opened.
            dismiss();
        } else {
            // Any other clicked view also closes the dialog.
            dismiss();
        }
    }
}
