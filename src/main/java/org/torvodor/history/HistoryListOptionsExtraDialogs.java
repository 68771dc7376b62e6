/*
 * Builds two dialogs on the shared warning_dialog layout: one attaches a comment to a speed test
 * history entry, and one removes an entry. Each confirm button branches on whether the current
 * Parse user is anonymous. For anonymous users, the history list is read and written back through
 * SpeedTestHistory, and the shown entry is matched by HashMap equality. For other users, the entry
 * is fetched from a Parse class by its "ObjectId" and saved in the background. A history update
 * broadcast follows each successful change so that listeners can refresh.
 */
package org.torvodor.history;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.general.Broadcasts;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestHistory;

public class HistoryListOptionsExtraDialogs {

	/**
	 * Shared by both dialogs to read the full history list and write it back as a whole.
	 */
	final SpeedTestHistory speedTestHistoryMethod = new SpeedTestHistory();
	
	/**
	 * Opens a dialog with a text field and Cancel/Save buttons; Save stores the typed text under
	 * the "Comment" key of the given entry.
	 */
	public void commentDialog(final HashMap<String, Object> historyElement, final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.warning_dialog);
		// Clears the window background so that only the layout's own drawing shows around the
		// content.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
		title.setText(R.string.SpeedTestComment);

		TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
		// The layout's message text is hidden; the edit text below takes its place as the dialog
		// body.
		text.setVisibility(View.GONE);

		final EditText commentEditText = (EditText) dialog.findViewById(R.id.warning_dialog_edit_text);
		commentEditText.setHint(activity.getResources().getString(R.string.SpeedTestComment));
		commentEditText.setVisibility(View.VISIBLE);

		Button dialogNoButton = (Button) dialog.findViewById(R.id.warning_dialog_button_no);
		dialogNoButton.setText(R.string.Cancel);
		dialogNoButton.setVisibility(View.VISIBLE);
		dialogNoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		View separator = dialog.findViewById(R.id.warning_dialog_button_separator);
		separator.setVisibility(View.VISIBLE);
		Button dialogYesButton = (Button) dialog.findViewById(R.id.warning_dialog_button_yes);
		dialogYesButton.setVisibility(View.VISIBLE);
		dialogYesButton.setText(R.string.Save);
		dialogYesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read when Save is clicked and held in a final local so that the background Parse
				// callback can still use it.
				final String commentEditTextString = commentEditText.getText().toString();
				
				if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
					final ArrayList<HashMap<String, Object>> speedTestHistory = speedTestHistoryMethod.getSpeedTestHistory(activity);
					
					// The loop keeps the last match, not the first: if stored entries at positions
					// 1 and 3 both equal the shown entry, index ends as 3.
					int index = -1;
					int i=0;
					for (HashMap<String, Object> element : speedTestHistory) {
						if(element.equals(historyElement)) {
							index = i;
						}
						i++;
					}
					// Nothing is commented when no stored entry equals the one shown.
					if(index >= 0) {
						speedTestHistory.get(index).put("Comment", commentEditTextString);
					}
					
					// The list is written back and the broadcast sent even when no entry matched;
					// this branch passes false to the broadcast, while the other success paths
					// pass true.
					speedTestHistoryMethod.replaceSpeedTestHistory(speedTestHistory, activity);
					
					new Broadcasts().updateHistroyBroadcast(activity, false);
					dialog.dismiss();
				} else {
					// Comments always query the "Speedtest2" class, whatever the entry's "Type"
					// is.
					ParseQuery<ParseObject> query = ParseQuery.getQuery("Speedtest2");
					query.getInBackground((String) historyElement.get("ObjectId"), new GetCallback<ParseObject>() {
						public void done(ParseObject object, ParseException e) {
							// If the fetch fails, nothing is changed and no broadcast is sent.
							if (e == null) {
								object.put("Comment", commentEditTextString);
								object.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										if(e == null) {
											new Broadcasts().updateHistroyBroadcast(activity, true);
										} 
									}
								});
							}
						}
					});
					// Dismissed at once, before the fetch and save finish; success is reported
					// only through the broadcast in the save callback.
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	/**
	 * Opens a Cancel/Yes confirmation dialog; Yes removes the given entry from the stored history
	 * or detaches it from the user on the server.
	 */
	public void deleteDialog(final HashMap<String, Object> historyElement, final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.warning_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
		title.setText(R.string.Delete);

		TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
		text.setVisibility(View.GONE);

		Button dialogNoButton = (Button) dialog.findViewById(R.id.warning_dialog_button_no);
		dialogNoButton.setText(R.string.Cancel);
		dialogNoButton.setVisibility(View.VISIBLE);
		dialogNoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		View separator = dialog.findViewById(R.id.warning_dialog_button_separator);
		separator.setVisibility(View.VISIBLE);
		Button dialogYesButton = (Button) dialog.findViewById(R.id.warning_dialog_button_yes);
		dialogYesButton.setVisibility(View.VISIBLE);
		dialogYesButton.setText(R.string.Yes);
		dialogYesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
					final ArrayList<HashMap<String, Object>> speedTestHistory = speedTestHistoryMethod.getSpeedTestHistory(activity);
					
					int index = -1;
					int i=0;
					// As in commentDialog, the last equal entry is the one chosen when duplicates
					// exist.
					for (HashMap<String, Object> element : speedTestHistory) {
						if(element.equals(historyElement)) {
							index = i;
						}
						i++;
					}
					// Unlike commentDialog, the list is only written back and broadcast when a
					// matching entry was found.
					if(index >= 0) {
						speedTestHistory.remove(index);
						
						speedTestHistoryMethod.replaceSpeedTestHistory(speedTestHistory, activity);
						Broadcasts broadcasts = new Broadcasts();
						broadcasts.updateHistroyBroadcast(activity, true);
						
					}
					
					dialog.dismiss();
				} else {
					
					// A null or "SpeedTest" type maps to "Speedtest2" and "TorvoDor" maps to
					// "TorvoDor2". Any other type falls back to "Speedtest2".
					String parseLibrary = "Speedtest2";

					if(historyElement.get("Type")==null) {
						parseLibrary = "Speedtest2";
					} else if(((String) historyElement.get("Type")).equalsIgnoreCase("SpeedTest")) {
						parseLibrary = "Speedtest2";
					} else if(((String) historyElement.get("Type")).equalsIgnoreCase("TorvoDor")) {
						parseLibrary = "TorvoDor2";
					}
					
					ParseQuery<ParseObject> query = ParseQuery.getQuery(parseLibrary);
					query.getInBackground((String) historyElement.get("ObjectId"), new GetCallback<ParseObject>() {
						public void done(ParseObject object, ParseException e) {
							if (e == null) {
								// The server object itself is kept; only its "User" field is
								// removed before saving.
								object.remove("User");
								object.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										if(e == null) {
											Broadcasts broadcasts = new Broadcasts();
											broadcasts.updateHistroyBroadcast(activity, true);
										} 
									}
								});
							}
						}
					});
					// Dismissed immediately, as in commentDialog; failures of the fetch or save
					// leave the dialog closed with no broadcast.
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}
	
}
