/*
 * Full-screen dialog without a title bar that creates a Parse account from a username, password
 * and email. The back button reopens LogInDialog. The sign-up button checks that all three fields
 * are filled and that the email matches Android's address pattern before calling
 * signUpInBackground. On success it records an analytics event and synchronises the device's speed
 * test history, as a login does. The sign-up button is disabled while a click is processed and is
 * re-enabled on every path.
 */
package org.torvodor.user;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestHistory;

/*
 *  The SignUp-Class allows a user to sign up and create an account
 */

public class SignUpDialog extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    public Dialog d;
    private Button back;
    private Button signUp;
    private EditText username;
    private EditText password;
    private EditText email;

    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    /**
     * The activity is kept for toasts, error dialogs and reopening LogInDialog from callbacks.
     */
    public SignUpDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout is set only after the no-title feature request, as Android requires.
        this.setContentView(R.layout.user_signup_view);

        // Makes the dialog fill the screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        back = (Button) findViewById(R.id.signup_button_back);
        back.setOnClickListener(this);

        signUp = (Button) findViewById(R.id.signup_button_signup);
        signUp.setOnClickListener(this);

        username = (EditText) findViewById(R.id.signup_username);
        password = (EditText) findViewById(R.id.signup_password);
        email = (EditText) findViewById(R.id.signup_email);

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.signup_button_back) {

            // Back opens a new LogInDialog with a transparent background instead of only closing,
            // so the user returns to the login screen.
            LogInDialog logInDialog = new LogInDialog(activity);
            logInDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            logInDialog.show();
            dismiss();
        } else if (viewId == R.id.signup_button_signup) {

            // Disabled before validation to stop duplicate sign-ups. Each outcome below re-enables
            // it.
            signUp.setClickable(false);

            ParseUser currentUser = ParseUser.getCurrentUser();
            Log.d("LogIn",""+currentUser);

            String usernametxt = username.getText().toString();
            String passwordtxt = password.getText().toString();
            String emailtxt = email.getText().toString();

            // All three fields must be non-empty. Comparing with "" ignoring case is only an
            // emptiness test, so whitespace still passes.
            if (!usernametxt.equalsIgnoreCase("") && !passwordtxt.equalsIgnoreCase("")
                    && !emailtxt.equalsIgnoreCase("")) {
                if(isEmailValid(emailtxt)){
                    ParseUser user = new ParseUser();
                    user.setUsername(usernametxt);
                    user.setPassword(passwordtxt);
                    user.setEmail(emailtxt);


                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            // A null exception means the account was created.
                            if (e == null) {
                                Toast.makeText(activity,
                                        "Successfully Signed up",
                                        Toast.LENGTH_LONG).show();
                                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryTorvoDorAccount,
                                        "Account",
                                        "SignUpSuccess");

                                MatchSpeedtests matchSpeedtests = new MatchSpeedtests();
                                SpeedTestHistory speedTestHistory = new SpeedTestHistory();

                                // Synchronises the locally stored speed test history with the new
                                // account, as a successful login does.
                                matchSpeedtests.SynchroniseSpeedTests(activity,
                                        speedTestHistory.getSpeedTestHistory(activity));

                                signUp.setClickable(true);
                                dismiss();
                            } else {
                                UserAccount userAccount = new UserAccount();
                                // The exception's message is passed to UserAccount for display,
                                // and the button is freed so the user can retry.
                                userAccount.customSignupError(activity,
                                        e.getMessage());
                                signUp.setClickable(true);
                            }
                        }
                    });
                }else{
                    UserAccount userAccount = new UserAccount();
                    // faultyEmail receives the rejected address as typed.
                    userAccount.faultyEmail(activity, emailtxt);
                    signUp.setClickable(true);
                }

            } else {
                UserAccount userAccount = new UserAccount();
                userAccount.informationMissing(activity);
                signUp.setClickable(true);
            }
        } else {
            // Any other clicked view closes the dialog.
            dismiss();
        }

    }

    boolean isEmailValid(CharSequence email) {
        // matches() requires the whole string to fit Android's email pattern, so surrounding
        // spaces make it fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
