/*
 * Shows the options menu for one speed-test history entry and carries out the option the user
 * taps. The entry arrives as a string-keyed map in the constructor. onCreate inflates the menu and
 * hides rows the entry cannot use. onClick dispatches on the tapped view's id, usually opening
 * another activity or dialog, logging an analytics event and dismissing. Saving and sharing render
 * the result into a bitmap through createBitmapToShare, which colors its text with pingColor and
 * speedColor, packed by getIntFromColor. Removing a symbol edits either the locally stored history
 * or the matching Parse object, depending on whether the current user is anonymous.
 */
package org.torvodor.history;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.general.Broadcasts;
import org.torvodor.general.GetAttributes;
import org.torvodor.notifications.AutomaticNotificationSetupDialog;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestHistory;

public class HistoryListOptionsDialog extends Dialog implements
		android.view.View.OnClickListener {

	public Activity activity;
	public Dialog d;
	public View historyDetails;
	public View detailsSame;
	public View backgroundNotifications;
	public View comment;
	public View matchTests;
	public View symbol;
	public View removeSymbol;
	public View saveImage;
	public View shareResults;
	public View bandwidthCalculator;
	public View exportJson;
	public View delete;
	public View cancel;
	/**
	 * The entry being acted on, read by key ("SSID", "Type", "Symbol", "Connection",
	 * "ConnectionSub", "Carrier", "Ping", "Download", "Upload", "SimpleTestDate", "ObjectId"); it
	 * is passed on unchanged to every dialog and activity opened from here.
	 */
	HashMap<String, Object> historyElement;
	Spinner spinner;

	/**
	 * Shared singleton; every option records the same category and "Options: " prefix, followed by
	 * the option's name.
	 */
	final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
	/**
	 * Used only to resolve the theme color attribute for failed or zero values in the shared
	 * image.
	 */
	GetAttributes getAttributes = new GetAttributes();

	/**
	 * Only stores its arguments; the views are built in onCreate on first show, and onCreate reads
	 * historyElement at once, so the map must be non-null before show().
	 */
	public HistoryListOptionsDialog(Activity a, HashMap<String, Object> element) {
		super(a);

		this.activity = a;
		this.historyElement = element;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This will remove the title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must follow requestWindowFeature: Android rejects a window feature requested after the
		// content has been set.
		setContentView(R.layout.history_list_options_dialog);

		historyDetails = findViewById(R.id.history_list_options_details);
		historyDetails.setOnClickListener(this);

		detailsSame = findViewById(R.id.history_list_options_same);
		detailsSame.setOnClickListener(this);
		// The same-network screen is opened with the SSID, so entries without one hide this row.
		if (historyElement.get("SSID") != null) {
			detailsSame.setVisibility(View.VISIBLE);
		} else {
			detailsSame.setVisibility(View.GONE);
		}

		backgroundNotifications = findViewById(R.id.history_list_options_backgroundNotifications);
		// Needs both the build flag and an SSID. The click listener is attached only in this case,
		// so a hidden row never handles taps.
		if (activity.getResources().getBoolean(
				R.bool.settingsBackgroundTestNotifications)
				&& historyElement.get("SSID") != null) {
			backgroundNotifications.setVisibility(View.VISIBLE);
			backgroundNotifications.setOnClickListener(this);
		} else {
			backgroundNotifications.setVisibility(View.GONE);
		}

		comment = findViewById(R.id.history_list_options_comment);
		comment.setOnClickListener(this);
		// An entry without a Type counts as a speed test. Any other Type hides the comment row and
		// both symbol rows, which repeat this same test below.
		if(historyElement.get("Type") != null && !((String)historyElement.get("Type")).equalsIgnoreCase("SpeedTest")){
			comment.setVisibility(View.GONE);
		}else{
			comment.setVisibility(View.VISIBLE);
		}
		
		symbol = findViewById(R.id.history_list_options_change_symbol);
		symbol.setOnClickListener(this);
		if(historyElement.get("Type") != null && !((String)historyElement.get("Type")).equalsIgnoreCase("SpeedTest")){
			symbol.setVisibility(View.GONE);
		}else{
			symbol.setVisibility(View.VISIBLE);
		}
		
		removeSymbol = findViewById(R.id.history_list_options_remove_symbol);
		removeSymbol.setOnClickListener(this);
		if(historyElement.get("Type") != null && !((String)historyElement.get("Type")).equalsIgnoreCase("SpeedTest")){
			removeSymbol.setVisibility(View.GONE);
		}else{
			// For speed tests, the remove row appears only when SymbolsForHistory reports a symbol
			// for this entry.
			SymbolsForHistory symbolsForHistory = new SymbolsForHistory();
			boolean hasSymbol = symbolsForHistory.checkHistoryElementForSymbol(activity, historyElement);
			if (hasSymbol) {
				removeSymbol.setVisibility(View.VISIBLE);
			} else {
				removeSymbol.setVisibility(View.GONE);
			}
		}
		
		saveImage = findViewById(R.id.history_list_options_save_image);
		saveImage.setOnClickListener(this);
		shareResults = findViewById(R.id.history_list_options_share_resuts);
		shareResults.setOnClickListener(this);
		
		bandwidthCalculator = findViewById(R.id.history_list_options_bandwidth_calculator);
		bandwidthCalculator.setOnClickListener(this);
		
		exportJson = findViewById(R.id.history_list_options_export_json);
		exportJson.setOnClickListener(this);
		delete = findViewById(R.id.history_list_options_delete);
		delete.setOnClickListener(this);
		cancel = findViewById(R.id.history_list_options_cancel);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Library resource ids are not constant, so no switch here
		int id = v.getId();

		// Every branch ends with dismiss, except save and export when permission is missing, so
		// the menu closes after one action.
		if (id == R.id.history_list_options_details) {
			Intent intent = new Intent(activity, HistoryDetailsActivity.class);
			// The whole map travels as one Serializable extra, so every value stored in it must be
			// serializable as well.
			intent.putExtra("speedTestHistory", historyElement);
			this.activity.startActivity(intent);
			createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryHistory, "Options: ", "Details");
			dismiss();

		} else if (id == R.id.history_list_options_same) {
			Intent intentSame = new Intent(activity, HistoryOneTypeActivity.class);
			// HistoryOneTypeActivity receives only the SSID; this row is visible only when the
			// SSID is non-null.
			intentSame.putExtra("SSID", (String)historyElement.get("SSID"));
			this.activity.startActivity(intentSame);
			createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryHistory, "Options: ", "Same");
			dismiss();

		} else if (id == R.id.history_list_options_backgroundNotifications) {
			// Set up for this entry's SSID; the transparent window background lets the dialog's
			// own layout show as its frame.
			AutomaticNotificationSetupDialog automaticNotificationSetupDialog = new AutomaticNotificationSetupDialog(activity, (String) historyElement.get("SSID"));
			automaticNotificationSetupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			automaticNotificationSetupDialog.show();
			createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryHistory, "Options: ", "BackgroundNotifications");
			dismiss();
			
		} else if (id == R.id.history_list_options_comment) {
			HistoryListOptionsExtraDialogs historyListOptionsCommentDialog = new HistoryListOptionsExtraDialogs();
			historyListOptionsCommentDialog.commentDialog(historyElement, this.activity);
			
			createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryHistory, "Options: ", "Comment");
			dismiss();
			
		} else if (id == R.id.history_list_options_change_symbol) {
			SymbolsForHistory symbolsForHistory = new SymbolsForHistory();
			
			// A symbol stored on the entry itself takes priority: the Set dialog opens preloaded
			// with the symbol and color decoded from that key, with the last flag false.
			if(historyElement.get("Symbol") != null){
				String symbolString = (String) historyElement.get("Symbol");
				HistoryListOptionsSetSymbolDialog historyListOptionsSetSymbolDialog = new HistoryListOptionsSetSymbolDialog(activity,historyElement,null,symbolsForHistory.symbolStringFromKey(symbolString),symbolsForHistory.colorStringFromKey(symbolString),false);
				historyListOptionsSetSymbolDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				historyListOptionsSetSymbolDialog.show();
			}else{
				// The identifier is the SSID unless it is "NO SSID"; otherwise "Ethernet" for
				// Ethernet connections; otherwise, for cellular, ConnectionSub and Carrier joined
				// with no separator. For example, "LTE" and "Net1" give "LTENet1", and either one
				// alone is used if the other is missing.
				String SimpleTestIdentifier = null;
				if (historyElement.get("SSID") != null
						&& !((String) historyElement.get("SSID")).equalsIgnoreCase("NO SSID")) {
					SimpleTestIdentifier = (String) historyElement.get("SSID");
				} else if (historyElement.get("Connection") != null && ((String) historyElement.get("Connection")).equalsIgnoreCase("Ethernet")) {
					SimpleTestIdentifier = "Ethernet";
				} else if (historyElement.get("Connection") != null && ((String) historyElement.get("Connection")).equalsIgnoreCase("Cellular")) {
					if(historyElement.get("ConnectionSub") != null && historyElement.get("Carrier") != null){
						SimpleTestIdentifier = "" + historyElement.get("ConnectionSub") + historyElement.get("Carrier");
					}else if(historyElement.get("ConnectionSub") != null){
						SimpleTestIdentifier = "" + historyElement.get("ConnectionSub");
					}else if(historyElement.get("Carrier") != null){
						SimpleTestIdentifier = "" + historyElement.get("Carrier");
					}
				}
				// No identifier can be derived, for example a cellular entry with neither
				// ConnectionSub nor Carrier, so the user picks a symbol from scratch.
				if(SimpleTestIdentifier == null){
					HistoryListOptionsSelectSymbolDialog historyListOptionsSelectSymbolDialog = new HistoryListOptionsSelectSymbolDialog(activity,historyElement,null,null,null,false);
					historyListOptionsSelectSymbolDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					historyListOptionsSelectSymbolDialog.show();
				}else{
					// A non-null drawable means a symbol is already saved for this identifier;
					// only this path opens the Set dialog with the last flag true.
					Drawable convenienceSymbol = symbolsForHistory.drawableForIdentifier(activity, SimpleTestIdentifier, false);
					if(convenienceSymbol != null){
						String symbolString = symbolsForHistory.getSymbolColorKeyForIdentifier(activity, SimpleTestIdentifier);
						HistoryListOptionsSetSymbolDialog historyListOptionsSetSymbolDialog = new HistoryListOptionsSetSymbolDialog(activity,historyElement,null,symbolsForHistory.symbolStringFromKey(symbolString),symbolsForHistory.colorStringFromKey(symbolString),true);
						historyListOptionsSetSymbolDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						historyListOptionsSetSymbolDialog.show();
					}else{
						HistoryListOptionsSelectSymbolDialog historyListOptionsSelectSymbolDialog = new HistoryListOptionsSelectSymbolDialog(activity,historyElement,null,null,null,false);
						historyListOptionsSelectSymbolDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						historyListOptionsSelectSymbolDialog.show();
					}
				}
			}
			dismiss();
			
		} else if (id == R.id.history_list_options_remove_symbol) {
			// A symbol on the entry is removed from the entry alone; otherwise the symbol saved
			// for the derived identifier is removed, which affects every entry sharing that
			// identifier.
			if(historyElement.get("Symbol") != null){
				removeSymbolInHistoryElement();
			}else{
				// Same identifier rules as the change-symbol branch; keep the two in step so that
				// removal targets the symbol that branch would show.
				String SimpleTestIdentifier = null;
				if (historyElement.get("SSID") != null
						&& !((String) historyElement.get("SSID")).equalsIgnoreCase("NO SSID")) {
					SimpleTestIdentifier = (String) historyElement.get("SSID");
				} else if (historyElement.get("Connection") != null && ((String) historyElement.get("Connection")).equalsIgnoreCase("Ethernet")) {
					SimpleTestIdentifier = "Ethernet";
				} else if (historyElement.get("Connection") != null && ((String) historyElement.get("Connection")).equalsIgnoreCase("Cellular")) {
					if(historyElement.get("ConnectionSub") != null && historyElement.get("Carrier") != null){
						SimpleTestIdentifier = "" + historyElement.get("ConnectionSub") + historyElement.get("Carrier");
					}else if(historyElement.get("ConnectionSub") != null){
						SimpleTestIdentifier = "" + historyElement.get("ConnectionSub");
					}else if(historyElement.get("Carrier") != null){
						SimpleTestIdentifier = "" + historyElement.get("Carrier");
					}
				}
				// Removal is attempted only when an identifier exists and a drawable is saved for
				// it; otherwise the tap changes nothing but still triggers the refresh below.
				if(SimpleTestIdentifier != null){
					SymbolsForHistory symbolsForHistoryCheckMain = new SymbolsForHistory();
					Drawable convenienceSymbol = symbolsForHistoryCheckMain.drawableForIdentifier(activity, SimpleTestIdentifier, false);
					if(convenienceSymbol != null){
						SymbolsForHistory symbolsForHistoryRemove = new SymbolsForHistory();
						symbolsForHistoryRemove.removeSymbolAndColorForIdentifier(activity, SimpleTestIdentifier);
					}
				}
			}
			// Sent on every path so the list redraws. On the Parse path the save is still running,
			// and removeSymbolInHistoryElement broadcasts again once it succeeds.
			new Broadcasts().updateHistroyBroadcast(activity, false);
			
			dismiss();

		} else if (id == R.id.history_list_options_save_image) {
			// Both read and write storage permission must be held, as checked by
			// writePermissionsGranted.
			if (writePermissionsGranted(activity)) {
				
				createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryHistory, "Options: ", "Save Image");
				
				String dateString = "";
				if (historyElement.get("SimpleTestDate") != null) {
					dateString = (String) historyElement.get("SimpleTestDate");
				}
				// The rendered bitmap is inserted with the same text as title and description, a
				// fixed prefix plus the test date or nothing. insertImage returns the new content
				// URI as a string, or null if it fails.
				String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), createBitmapToShare(historyElement),
						"TorvoDor-Speedtest" + dateString, "TorvoDor-Speedtest" + dateString);

				if (path != null) {
					Uri uri = Uri.parse(path);

					// The media scanner needs a file path, so the content URI is resolved through
					// the DATA column first.
					String realPath = getRealPathFromUri(activity, uri);
					
					MediaScannerConnection.scanFile(activity, new String[] { realPath},
							null, new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									Log.i("ExternalStorage", "Scanned " + path + ":");
									Log.i("ExternalStorage", "-> uri=" + uri);
								}
							});
				}
				dismiss();
			} else {
				// Request code 22 returns to the activity's permission callback. The menu stays
				// open, so the user taps the option again once permission is granted.
				askForWritePermission(activity, 22);
			}

		} else if (id == R.id.history_list_options_share_resuts) {
			
			createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryHistory, "Options: ", "Share Results");
			
			Bitmap image = createBitmapToShare(historyElement);
			FileOutputStream fos;
			File imageFile = null;
			try {
				// createTempFile adds a unique part to the name, so repeated shares never
				// overwrite an earlier image.
				File outputDir = activity.getExternalCacheDir(); // context being the Activity pointer
				File outputFile = File.createTempFile("TorvoDor-Speedtest", ".jpg", outputDir);
				imageFile = outputFile;

				fos = new FileOutputStream(outputFile);
				// Quality 100 is the highest JPEG setting; the stream is flushed and closed before
				// the file is handed to another app.
				image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			SharedPreferences sharedPreferences = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
			// Attaching the image is the default when the preference has never been set.
			boolean attachOnShare = sharedPreferences.getBoolean("attachImageWhenSharing", true);
			if (attachOnShare) {
				// The file is made readable by all apps because the receiving app opens it through
				// a plain file URI.
				imageFile.setReadable(true, false);
				String shareStringFormat = activity.getResources().getString(R.string.ShareText);
				
				// The ShareText template receives ping with no decimals, then download and upload
				// with two each, in that order; for example, a Download of 23.456 becomes "23.46".
				String shareString = String.format(shareStringFormat, String.format("%.0f", historyElement.get("Ping")),String.format("%.2f",
						((Number) historyElement.get("Download")).doubleValue()),String.format("%.2f", ((Number) historyElement.get("Upload")).doubleValue()));
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/jpg");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "TorvoDor - Speedtest");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
				
				activity.startActivity(Intent.createChooser(shareIntent, ""));
			} else {
				// Text-only share: the same message without an attached stream, although the MIME
				// type is still image/jpg.
				String shareStringFormat = activity.getResources().getString(R.string.ShareText);
				
				String shareString = String.format(shareStringFormat, String.format("%.0f", historyElement.get("Ping")),String.format("%.2f",
						((Number) historyElement.get("Download")).doubleValue()),String.format("%.2f", ((Number) historyElement.get("Upload")).doubleValue()));
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/jpg");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "TorvoDor - Speedtest");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				activity.startActivity(Intent.createChooser(shareIntent, ""));
			}
			dismiss();
			
		} else if (id == R.id.history_list_options_bandwidth_calculator) {
			
			createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryHistory, "Options: ", "Bandwidth Calculator");
			
			BandwidthCalculatorDialog bandwidthCalculatorDialog = new BandwidthCalculatorDialog(activity, historyElement);
			// A color of 0 is fully transparent, the same as Color.TRANSPARENT used for the other
			// dialogs.
			bandwidthCalculatorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			bandwidthCalculatorDialog.show();
			dismiss();
			
		} else if (id == R.id.history_list_options_export_json) {
			if (writePermissionsGranted(activity)) {
				Gson gson = new Gson();
				// Gson writes every key of the entry map as one JSON object.
				String json = gson.toJson(historyElement);

				FileOutputStream fOut;
				try {
					// Written to the app's files directory under a fixed name, so each export
					// replaces the previous one.
					fOut = activity.openFileOutput("speedTest.json", Context.MODE_WORLD_READABLE);
					OutputStreamWriter osw = new OutputStreamWriter(fOut);
					osw.write(json);
					osw.flush();
					osw.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Points at the same file that openFileOutput just wrote, which is then attached
				// to a send intent with a preset recipient and subject.
				File filePath = new File(this.activity.getFilesDir(), "speedTest.json");

				Intent intentEmail = new Intent(Intent.ACTION_SEND);
				intentEmail.setType("text/plain");
				intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { "developer@mail.example" });
				intentEmail.putExtra(Intent.EXTRA_SUBJECT, "Android Development");
				intentEmail.putExtra(Intent.EXTRA_TEXT, "");
				Environment.getExternalStorageDirectory();
				Uri uriEmailAttachment = Uri.fromFile(filePath);
				intentEmail.putExtra(Intent.EXTRA_STREAM, uriEmailAttachment);
				activity.startActivity(Intent.createChooser(intentEmail, "Send email..."));
				dismiss();
			} else {
				askForWritePermission(activity, 22);
			}
			
		} else if (id == R.id.history_list_options_delete) {
			
			createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryHistory, "Options: ", "Delete Element");
			
			HistoryListOptionsExtraDialogs historyListOptionsDeleteDialog = new HistoryListOptionsExtraDialogs();
			// Deletion is handed to HistoryListOptionsExtraDialogs with the same entry map and
			// activity.
			historyListOptionsDeleteDialog.deleteDialog(historyElement, this.activity);
			dismiss();
			
		} else if (id == R.id.history_list_options_cancel) {
			dismiss();
		} else {
			dismiss();
		}
	}
	
	/**
	 * Queries the single DATA column for the given content URI and returns its value from the
	 * first row. The cursor is closed in finally on every path, including when the column lookup
	 * throws.
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		  Cursor cursor = null;
		  try { 
		    String[] proj = { MediaStore.Images.Media.DATA };
		    cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    return cursor.getString(column_index);
		  } finally {
		    if (cursor != null) {
		      cursor.close();
		    }
		  }
		}

	/**
	 * Builds the share image off-screen. Ping, Download and Upload must be numbers and Connection
	 * must be present, because they are cast and read without null checks.
	 */
	@SuppressLint("SimpleDateFormat")
	private Bitmap createBitmapToShare(HashMap<String, Object> historyElement) {

		LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = new LinearLayout(activity);

		// Inflating into a detached LinearLayout with attachToRoot true gives a view tree that is
		// never shown but can be measured and drawn.
		mInflater.inflate(R.layout.share_speedtest_screen, view, true);
		TextView tvPing = (TextView) view.findViewById(R.id.share_speedtest_TextViewPingSpeed);
		TextView tvDSpeed = (TextView) view.findViewById(R.id.share_speedtest_TextViewDSpeed);
		TextView tvUSpeed = (TextView) view.findViewById(R.id.share_speedtest_TextViewUSpeed);
		TextView tvStamp = (TextView) view.findViewById(R.id.share_speedtest_namestamp);

		double ping = ((Number) historyElement.get("Ping")).doubleValue();
		double dSpeed = ((Number) historyElement.get("Download")).doubleValue();
		double uSpeed = ((Number) historyElement.get("Upload")).doubleValue();
		String dateString = (String) historyElement.get("SimpleTestDate");
		String stamp;
		
		// Wifi gives "SSID - date", Cellular gives "Carrier - ConnectionSub - date", and any other
		// connection type shows the date alone.
		if(((String) historyElement.get("Connection")).equalsIgnoreCase("Wifi")){
		stamp = "" + historyElement.get("SSID") + " - " + dateString;
		}else if(((String) historyElement.get("Connection")).equalsIgnoreCase("Cellular")){
			stamp = "" + historyElement.get("Carrier") + " - " + historyElement.get("ConnectionSub") + " - " + dateString;
		}else{
			stamp = "" + dateString;
		}

		// A ping of zero or below is shown as "failed"; zero or negative speeds below are shown as
		// "0" in the failure color.
		if (ping <= 0) {
			tvPing.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorBad));
			tvPing.setText("failed");
		} else {
			tvPing.setTextColor(pingColor(ping));
			tvPing.setText(String.format("%.0f", ping));
		}
		if (dSpeed <= 0) {
			tvDSpeed.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorBad));
			tvDSpeed.setText(String.format("%.0f", 0.0));
		} else {
			// Download is colored at half its value, so it needs 12 to reach speedColor's top
			// band, while upload reaches it at 6.
			tvDSpeed.setTextColor(speedColor(dSpeed/2.0));
			tvDSpeed.setText(String.format("%.2f", dSpeed));
		}
		if (uSpeed <= 0) {
			tvUSpeed.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorBad));
			tvUSpeed.setText(String.format("%.0f", 0.0));
		} else {
			tvUSpeed.setTextColor(speedColor(uSpeed));
			tvUSpeed.setText(String.format("%.2f", uSpeed));
		}
		tvStamp.setText(stamp);

		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// UNSPECIFIED lets the layout take its natural size, and the bitmap below is created at
		// exactly that measured width and height.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		// ARGB_8888 keeps alpha, so transparent parts of the layout stay transparent in the image.
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		view.draw(c);
		return bitmap;
	}

	/**
	 * Maps a speed to an opaque color in four bands: at or above 6 a fixed (121,190,41); at or
	 * below 1 a fixed (190,46,41); and two linear ramps in between, joined at 3.
	 */
	private int speedColor(double speed) {

		int R;
		int G;
		int B;
		if (speed >= 6) {
			R = 121;
			G = 190;
			B = 41;
		} else if (speed > 3) {

			// For speeds above 3 and below 6. At 3 this gives (254,147) and at 6 it gives
			// (125,186), just below the top band's values; at 4.5, R = 189.5 and G = 166.5, cut to
			// 189 and 166.
			double Rfloat = -43 * speed + 383;
			R = (int) Rfloat;
			double Gfloat = 13 * speed + 108;
			G = (int) Gfloat;
			B = 41;

		} else if (speed > 1) {

			// For speeds above 1 up to 3. At 1, G = 45.5, cut to 45, next to the low band's 46; at
			// 2 the color is (221,96,41).
			double Rfloat = 31 * speed + 159;
			R = (int) Rfloat;
			float Gfloat = (float) (51 * speed - 5.5);
			G = (int) Gfloat;
			B = 41;
		} else {
			R = 190;
			G = 46;
			B = 41;
		}

		return getIntFromColor(R, G, B);
	}

	/**
	 * Maps ping to a color with the same end colors as speedColor, but lower is better: below 50
	 * it is (121,190,41), from 300 it is (190,46,41), and ramps lie in between.
	 */
	private int pingColor(double ping) {

		int R;
		int G;
		int B;

		if (ping < 50) {

			R = 121;
			G = 190;
			B = 41;

		} else if (ping < 150) {

			// Between 50 and 150, red rises one step per unit of ping while green stays 210; a
			// ping of 100 gives R = 155.5, cut to 155, and G = 210.
			float Rfloat = (float) (1 * ping + 55.5);
			R = (int) Rfloat;
			float Gfloat = (float) (0 * ping + 210.5);
			G = (int) Gfloat;
			B = 41;

		} else if (ping < 300) {

			// Runs from where the previous piece ends (205.5, 210.5) to the red used from 300.
			float Rfloat = (float) (205.5 - (205.5 - 190) * (ping - 150) / 150);
			// For example, at 225 the factor is 0.5, so R = 197.75 and G = 128.25, cut to 197 and
			// 128.
			R = (int) Rfloat;
			float Gfloat = (float) (210.5 - (210.5 - 46) * (ping - 150) / 150);
			G = (int) Gfloat;
			B = 41;

		} else {
			R = 190;
			G = 46;
			B = 41;
		}

		return getIntFromColor(R, G, B);
	}

	/**
	 * Packs the channels into an opaque ARGB int, keeping only the low 8 bits of each; for
	 * example, (121,190,41) becomes 0xFF79BE29.
	 */
	private int getIntFromColor(int Red, int Green, int Blue) {
		Red = (Red << 16) & 0x00FF0000; // Shift red 16-bits and mask out other stuff
		Green = (Green << 8) & 0x0000FF00; // Shift Green 8-bits and mask out other stuff
		Blue = Blue & 0x000000FF; // Mask out anything not blue.

		return 0xFF000000 | Red | Green | Blue; // 0xFF000000 for 100%
	}

	/**
	 * True only when both the write and the read external storage permissions are granted.
	 */
	public boolean writePermissionsGranted(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks only for write access, and does nothing if it is already granted. command is the
	 * request code passed back to the activity's onRequestPermissionsResult.
	 */
	public void askForWritePermission(Activity context, int command) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// The permission is requested whether or not a rationale should be shown
			if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				ActivityCompat.requestPermissions(context, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, command);

			} else {

				ActivityCompat.requestPermissions(context, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, command);
			}
		}
	}
	
	/**
	 * An anonymous user's history lives on the device and is edited in place. A signed-in user's
	 * entry is a Parse "Speedtest2" object fetched by the entry's ObjectId.
	 */
	private void removeSymbolInHistoryElement(){
		SpeedTestHistory speedTestHistoryMethod = new SpeedTestHistory();
		if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
			ArrayList<HashMap<String, Object>> arrayListSpeedTestHistory = speedTestHistoryMethod.getSpeedTestHistory(activity);
			int index = -1;
			int i = 0;
			for (HashMap<String, Object> element : arrayListSpeedTestHistory) {
				// HashMap equality compares every key and value, so this matches a stored entry
				// identical to the one shown; if there are several, the last one wins.
				if (element.equals(historyElement)) {
					index = i;
				}
				i++;
			}
			if (index >= 0) {
				arrayListSpeedTestHistory.get(index).remove("Symbol");
			}
			// The whole list is written back even when no match was found, in which case nothing
			// has changed.
			speedTestHistoryMethod.replaceSpeedTestHistory(arrayListSpeedTestHistory, activity);
			FragmentHistory fragmentHistory = new FragmentHistory();
			fragmentHistory.refreshTableWithCurrentSettings();
		} else {
			// Fetch and save both run in the background; a failure at either step ends the
			// callback without any change or refresh.
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Speedtest2");
			query.getInBackground((String) historyElement.get("ObjectId"), new GetCallback<ParseObject>() {
				public void done(ParseObject object, ParseException e) {
					if (e == null) {
						object.remove("Symbol");
						object.saveInBackground(new SaveCallback() {

							@Override
							public void done(ParseException e) {
								// Broadcasts only after the removal has been saved, so the
								// refreshed list reflects the change.
								if (e == null) {
									new Broadcasts().updateHistroyBroadcastAfterLocalUpdate(activity);
								}
							}
						});
					}
				}
			});
		}
	}
}
