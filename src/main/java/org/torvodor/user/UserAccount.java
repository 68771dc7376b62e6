/*
 * Builds and shows the account dialogs, all from the same warning_dialog layout, filling in its
 * title, text, edit field and buttons and making the needed controls visible. The account dialog
 * offers log in or log out depending on whether the current Parse user is anonymous. Logging in
 * opens a LogInDialog, while logging out ends the Parse session and sends a local "HistoryUpdate"
 * broadcast so history screens reload. The password reset dialog checks the typed address, asks
 * Parse in the background to send a reset mail, and reports the result through
 * customPasswordResetError, or through faultyEmail when the address does not match the pattern.
 * Most dialogs record an analytics event once shown.
 */
package org.torvodor.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;

/**
 * Its only state is the analytics reference, so one instance can build any number of dialogs, each
 * on the Activity it is given.
 */
public class UserAccount {


	//Import Analytics routines
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;


	//Build up account button dialog when pressed to log in or log out
	public void userAccountDialog(final Activity activity) {
		// Final because the button listeners capture it to dismiss it.
		final Dialog dialog = new Dialog(activity);
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.warning_dialog);
		// A transparent window background leaves only what the layout itself draws visible, not
		// the default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//Title
		TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
		title.setText(R.string.TorvoDorAccount);

		//Text
		TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
		text.setText(R.string.TorvoDorAccountText);

		//Cancel button
		Button dialogNoButton = (Button) dialog.findViewById(R.id.warning_dialog_button_no);
		dialogNoButton.setText(R.string.Cancel);
		// The same layout serves dialogs with one OK button and dialogs with a Cancel/confirm
		// pair, so each control used here is made visible explicitly.
		dialogNoButton.setVisibility(View.VISIBLE);
		dialogNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//Button separator
		View separator = dialog.findViewById(R.id.warning_dialog_button_separator);
		separator.setVisibility(View.VISIBLE);

		//LogIn/out button
		Button dialogYesButton = (Button) dialog.findViewById(R.id.warning_dialog_button_yes);
		dialogYesButton.setVisibility(View.VISIBLE);
		// isLinked is true when the current user is an anonymous Parse user, so the button offers
		// Log In; otherwise a real account is signed in and it offers Log Out.
		if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
			dialogYesButton.setText(R.string.LogIn);
		}
		else {
			dialogYesButton.setText(R.string.LogOut);
		}
		dialogYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked again at click time instead of reusing the label choice, so the action
				// follows the user state at the moment of the press.
				if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
					//Log in
					LogInDialog logInDialog = new LogInDialog(activity);
					// Same transparent background as the account dialog, set before show so the
					// frame never appears.
					logInDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					logInDialog.show();
                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryTorvoDorAccount,"AccountButton", "LogInDialog");
				}
				else {
					//Log out
					ParseUser currentUser = ParseUser.getCurrentUser();
					// Clears the current Parse user.
					ParseUser.logOut();
					// Tells listening screens to fully reload their histories, which no longer
					// belong to a signed-in user.
					updateHistroyBroadcast(activity);
                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryTorvoDorAccount,"AccountButton", "LogOut");
				}
				// Runs after either branch, so the account dialog closes whether the user logged
				// in or out.
				dialog.dismiss();
			}
		});

		//Show dialog
		dialog.show();
        // Logged each time the dialog opens, before and regardless of which button is pressed.
        createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryTorvoDorAccount,"AccountButton", "General");
	}


	//Warning about missing information
	public void informationMissing(Activity activity) {

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.warning_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//Title
		TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
		title.setText(R.string.MissingInformationTitle);

		//Text
		TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
		text.setText(R.string.MissingInformation);

		//OK button
		Button dialogOKButton = (Button) dialog.findViewById(R.id.warning_dialog_button_ok);
		dialogOKButton.setText(R.string.OK);
		dialogOKButton.setVisibility(View.VISIBLE);
		dialogOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//Show dialog
		dialog.show();
        // Recorded under the same account category as the other warnings, with its own label.
        createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryTorvoDorAccount,"AccountWarning", "InfoMissing");
	}


	//Warning if email is faulty
	public void faultyEmail(Activity activity, String emailField) {

		// The resource is used as a format pattern.
		String errorTextStringRaw = activity.getResources().getString(R.string.MissingInformationEmailInvalid);
		// The typed address is its only argument, so the message repeats exactly what the user
		// entered, even an empty string.
		String errorTextString = String.format(errorTextStringRaw,emailField);

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.warning_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//Title
		TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
		title.setText(R.string.MissingInformationTitle);

		//Text
		TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
		// Set as a ready string because it was formatted above, unlike the resource ids used
		// elsewhere.
		text.setText(errorTextString);

		//OK button
		Button dialogOKButton = (Button) dialog.findViewById(R.id.warning_dialog_button_ok);
		dialogOKButton.setText(R.string.OK);
		dialogOKButton.setVisibility(View.VISIBLE);
		dialogOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//Show dialog
		dialog.show();
        createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryTorvoDorAccount,"AccountWarning", "FaultyEmail");
	}


	//Warning to display custom signup error
	public void customSignupError(final Activity activity, String errorText) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.warning_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//Title
		TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
		title.setText(R.string.SignUpError);

		//Text
		TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
		// The caller's text is shown unchanged under the sign-up error title.
		text.setText(errorText);

		//OK button
		Button dialogOKButton = (Button) dialog.findViewById(R.id.warning_dialog_button_ok);
		dialogOKButton.setText(R.string.OK);
		dialogOKButton.setVisibility(View.VISIBLE);
		dialogOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//Show dialog
		dialog.show();
        // The label marks this as an error passed in from a Parse sign-up.
        createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryTorvoDorAccount,"AccountWarning", "SignupErrorParse");
	}


	//Warning to display custom login error
	public void customLoginError(Activity activity, String errorText) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.warning_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//Title
		TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
		title.setText(R.string.LogInError);

		//Text
		TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
		// Shown unchanged under the log-in error title.
		text.setText(errorText);

		//OK button
		Button dialogOKButton = (Button) dialog.findViewById(R.id.warning_dialog_button_ok);
		dialogOKButton.setText(R.string.OK);
		dialogOKButton.setVisibility(View.VISIBLE);
		dialogOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//Show dialog
		dialog.show();
        createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryTorvoDorAccount,"AccountWarning", "LogInErrorParse");
	}


	//Warning to display custom password reset error
	public void customPasswordResetError(final Activity activity, String errorText) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.warning_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//Title
		TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
		title.setText(R.string.PasswordReset);

		//Text
		TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
		text.setText(errorText);

		//OK button
		Button dialogOKButton = (Button) dialog.findViewById(R.id.warning_dialog_button_ok);
		dialogOKButton.setText(R.string.OK);
		dialogOKButton.setVisibility(View.VISIBLE);
		dialogOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//Show dialog
		if (activity != null && !activity.isFinishing()) {
			// Shown only while the activity is alive and not finishing, because this method is
			// also called from the Parse reset callback, which can arrive after the activity has
			// closed; showing a dialog on a finished activity fails. Unlike the other warnings, it
			// logs no analytics event.
			dialog.show();
		}
	}


	//Dialog for reseting password
	public void resetPasswordDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.warning_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//Title
		TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
		title.setText(R.string.PasswordReset);

		//Text
		TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
		text.setText(R.string.PasswordResetText);

		//Email field
		final EditText emailEditText = (EditText) dialog.findViewById(R.id.warning_dialog_edit_text);
		// The hint and the address input type apply only here, the one dialog that uses the
		// layout's edit field.
		emailEditText.setHint(activity.getResources().getString(R.string.Email));
		emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailEditText.setVisibility(View.VISIBLE);


		//Cancel button
		Button dialogNoButton = (Button) dialog.findViewById(R.id.warning_dialog_button_no);
		dialogNoButton.setText(R.string.Cancel);
		dialogNoButton.setVisibility(View.VISIBLE);
		dialogNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//Button separator
		View separator = dialog.findViewById(R.id.warning_dialog_button_separator);
		separator.setVisibility(View.VISIBLE);

		//Okay button
		Button dialogYesButton = (Button) dialog.findViewById(R.id.warning_dialog_button_yes);
		dialogYesButton.setVisibility(View.VISIBLE);
		dialogYesButton.setText(R.string.OK);
		dialogYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Read on each press, so a corrected address is used on the next try.
				final String emailString = emailEditText.getText().toString();
				if (Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
					// The request runs in the background, and done is called later with a null
					// exception on success.
					ParseUser.requestPasswordResetInBackground(emailString,
							new RequestPasswordResetCallback() {
								@Override
								public void done(ParseException e) {
									if (e == null) {

										// The success text is a format pattern that takes the
										// address, so the user sees where the reset mail was sent.
										String passwordResetFinalTextStringRaw = activity.getResources().getString(R.string.PasswordResetFinalText);
										String passwordResetFinalTextString = String.format(passwordResetFinalTextStringRaw,emailString);

										// The success message goes through the same dialog as
										// errors, with the password reset title.
										customPasswordResetError(activity, passwordResetFinalTextString);

										// The reset dialog closes only on success; on failure it
										// stays open so the user can correct the address and
										// retry.
										dialog.dismiss();

									} else {
										// The Parse exception message is shown as the error text.
										customPasswordResetError(activity, e.getMessage());
									}
								}
							});
				} else {
					faultyEmail(activity, emailString);
				}
			}
		});

		//Show dialog
		dialog.show();
	}


	//Update activity histories on screen (e.g. after signout)
	private void updateHistroyBroadcast(Context context) {
		// A null context sends nothing instead of failing inside LocalBroadcastManager.
		if (context != null) {
			// Only receivers registered with LocalBroadcastManager for the "HistoryUpdate" action
			// in this process receive it; FullUpdate set to true asks them to reload everything
			// rather than part of it.
			Intent intent = new Intent("HistoryUpdate");
			intent.putExtra("FullUpdate", true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
}
