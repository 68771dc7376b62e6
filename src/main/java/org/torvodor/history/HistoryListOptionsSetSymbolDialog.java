/*
 * Dialog that shows the current symbol for a speed-test history entry, or for a bare SSID when no
 * entry is given, and lets the user apply, change or delete it. A symbol is stored in one of two
 * places. It can sit on the entry itself under "Symbol" as a symbol__color key, or in preferences
 * keyed by a network identifier so every entry on that network shares it; the switch chooses
 * between the two. Tapping the image hands the current state to the select dialog and closes this
 * one. After a change, local broadcasts tell listeners to refresh. Entry-level saves go to local
 * history for anonymous Parse users and to the Speedtest2 object otherwise.
 */
package org.torvodor.history;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;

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

public class HistoryListOptionsSetSymbolDialog extends Dialog implements
        android.view.View.OnClickListener {

	Button cancel;
	Button set;
	Button delete;
	public Activity activity;
	HashMap<String, Object> historyElement;
    SymbolsForHistory symbolsForHistory=new SymbolsForHistory();
	ImageView symbolImage;
    /**
     * Chosen symbol and colour names passed in by the caller; Set does nothing unless both are
     * non-null.
     */
    String symbol;
    String color;
	Switch applyForAll;
	View applyToAllLayout;
	/**
	 * Tri-state: null means not yet decided, so onCreate may pick a default; a non-null value
	 * passed in is kept as given.
	 */
	Boolean applyForAllBoolean;
    /**
     * Used as the identifier only when no history entry is given.
     */
    String ssidOnly;

	public HistoryListOptionsSetSymbolDialog(Activity a, HashMap<String, Object> historyElementHashMap, String ssidOnlyLocal, String symbolLocal, String colorLocal, Boolean applyForAllBooleanLocal) {
		super(a);
		activity = a;
		historyElement=historyElementHashMap;
        symbol=symbolLocal;
        color=colorLocal;
		applyForAllBoolean=applyForAllBooleanLocal;
        ssidOnly=ssidOnlyLocal; //may be null
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history_symbol_setting);
		cancel = (Button) findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(this);
		set = (Button) findViewById(R.id.buttonSet);
		set.setOnClickListener(this);
		delete = (Button) findViewById(R.id.buttonDelete);
		delete.setOnClickListener(this);
        symbolImage=(ImageView) findViewById(R.id.symbol_image);
        symbolImage.setOnClickListener(this);

        if(symbol!=null&&color!=null) {//History click can pass symbol, so use this symbol, else check history for symbol&color
            // A passed-in pair is previewed through a freshly built key, e.g. "cable" and "red"
            // become "cable__red".
            symbolImage.setImageDrawable(symbolsForHistory.drawableForSymbolsColorKey(activity, symbolsForHistory.generateSymbolColorKey(symbol, color), true));
        } else if(historyElement!=null&&historyElement.get("Symbol")!=null) {
			// The entry's own key wins over any identifier mapping, and the switch defaults to off
			// because the symbol belongs to this entry alone.
			symbolImage.setImageDrawable(symbolsForHistory.drawableForSymbolsColorKey(activity, (String)historyElement.get("Symbol"), true));
			if(applyForAllBoolean==null) applyForAllBoolean=false;
		} else { //if no symbol&color is given, check if history entry has symbol/SSID/ConnectionSub &carrier
            // Identifier rules, repeated in onClick and SymbolsForHistory: use the SSID unless it
            // is absent or "NO SSID" in any case; else "Ethernet"; else for Cellular join
            // ConnectionSub and Carrier with no separator. For example "LTE" and "C1" give
            // "LTEC1"; if only one is present, that one is used.
            String identifier = null;
            if(historyElement==null) {
                if(ssidOnly!=null) {
                    identifier=ssidOnly;
                }
            } else if (historyElement.get("SSID") != null && !((String) historyElement.get("SSID")).equalsIgnoreCase("NO SSID")) {
                identifier = (String) historyElement.get("SSID");
            } else if (historyElement.get("Connection") != null && ((String) historyElement.get("Connection")).equalsIgnoreCase("Ethernet")) {
                identifier = "Ethernet";
            } else if (historyElement.get("Connection") != null && ((String) historyElement.get("Connection")).equalsIgnoreCase("Cellular")) {
                if (historyElement.get("ConnectionSub") != null && historyElement.get("Carrier") != null) {
                    identifier = "" + historyElement.get("ConnectionSub") + historyElement.get("Carrier");
                } else if (historyElement.get("ConnectionSub") != null) {
                    identifier = "" + historyElement.get("ConnectionSub");
                } else if (historyElement.get("Carrier") != null) {
                    identifier = "" + historyElement.get("Carrier");
                }
            }
            // The image is replaced only when preferences hold a key for this identifier, and then
            // the switch defaults to on because the symbol came from the shared mapping; otherwise
            // the layout's own image stays.
            if (identifier != null) {
                if (symbolsForHistory.drawableForIdentifier(activity, identifier, true) != null) {
                    symbolImage.setImageDrawable(symbolsForHistory.drawableForIdentifier(activity, identifier, true));
                    if(applyForAllBoolean==null) applyForAllBoolean=true;
                }
            }

        }
		
		applyForAll=(Switch) findViewById(R.id.symbol_change_all_switch);
		applyToAllLayout=findViewById(R.id.symbol_change_all);
		// Runs after the symbol branches so their defaults take effect; a value still null leaves
		// the switch as the layout sets it.
		if(applyForAllBoolean!=null) applyForAll.setChecked(applyForAllBoolean);
		// Without an entry there is only the identifier mapping to change, so the switch is forced
		// on and its row hidden, overriding any passed value.
		if(historyElement==null) {
            applyForAll.setChecked(true);
            applyToAllLayout.setVisibility(View.INVISIBLE);
        }

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.symbol_image) {
            // Forwards the unchanged state so the next dialog has this one's context; this dialog
            // is dismissed right after showing it.
            HistoryListOptionsSelectSymbolDialog historyListOptionsSelectSymbolDialog=new HistoryListOptionsSelectSymbolDialog(activity, historyElement, ssidOnly, symbol, color, applyForAllBoolean);
            historyListOptionsSelectSymbolDialog.getWindow().setBackgroundDrawable(new ColorDrawable (android.graphics.Color.TRANSPARENT));
            historyListOptionsSelectSymbolDialog.show();
            dismiss();
		} else if (id == R.id.buttonSet) {
            // Without both names nothing is saved and the dialog stays open.
            if (symbol!=null&&color!=null) {
                if (applyForAll.isChecked()) {
                    //match by identifier as described for the image view. We use the symbol setting function defined in symbols class, that sets symbols by identifier.
                    String identifier = null;
                    // With neither an entry nor an SSID there is nothing to key on, so the dialog
                    // just closes; identifier stays null and the save block below is skipped.
                    if(historyElement==null && ssidOnly==null) {
                        dismiss();
                    } else if(historyElement==null) {
                        identifier = ssidOnly;
                    } else {

                        if (historyElement.get("SSID") != null && !((String) historyElement.get("SSID")).equalsIgnoreCase("NO SSID")) {
                            identifier = (String) historyElement.get("SSID");
                        } else if (historyElement.get("Connection") != null && ((String) historyElement.get("Connection")).equalsIgnoreCase("Ethernet")) {
                            identifier = "Ethernet";
                        } else if (historyElement.get("Connection") != null && ((String) historyElement.get("Connection")).equalsIgnoreCase("Cellular")) {
                            if (historyElement.get("ConnectionSub") != null && historyElement.get("Carrier") != null) {
                                identifier = "" + historyElement.get("ConnectionSub") + historyElement.get("Carrier");
                            } else if (historyElement.get("ConnectionSub") != null) {
                                identifier = "" + historyElement.get("ConnectionSub");
                            } else if (historyElement.get("Carrier") != null) {
                                identifier = "" + historyElement.get("Carrier");
                            }
                        }
                    }
                    // If no identifier could be derived, e.g. a Cellular entry with neither
                    // ConnectionSub nor Carrier, nothing is saved and the dialog stays open.
                    if (identifier != null) {
                        new SymbolsForHistory().setSymbolAndColorForIdentifier(activity, identifier, symbol, color);
                        updateSymbol();
                        dismiss();
                    }
                } else {
                    // Switch off: the key, e.g. "home__green", is stored on this entry only. The
                    // broadcast here can run before a non-anonymous user's background save
                    // completes.
                    saveSymbolInHistoryElement(new SymbolsForHistory().generateSymbolColorKey(symbol, color));
                    updateSymbol();
                    dismiss();
                }
            }
		} else if (id == R.id.buttonCancel) {
			dismiss();
		} else if (id == R.id.buttonDelete) {
            // Delete removes one level only: an entry-level Symbol is removed and any identifier
            // mapping for the same network is left in place.
            if(historyElement==null) {
                if(ssidOnly!=null) {
                    new SymbolsForHistory().removeSymbolAndColorForIdentifier(activity, ssidOnly);
                }
            }
            else if(historyElement.get("Symbol")!=null) {
				removeSymbolInHistoryElement();
			} else {
				String identifier = null;
				if (historyElement.get("SSID") != null && !((String) historyElement.get("SSID")).equalsIgnoreCase("NO SSID")) {
					identifier = (String) historyElement.get("SSID");
				} else if (historyElement.get("Connection") != null && ((String) historyElement.get("Connection")).equalsIgnoreCase("Ethernet")) {
					identifier = "Ethernet";
				} else if (historyElement.get("Connection") != null && ((String) historyElement.get("Connection")).equalsIgnoreCase("Cellular")) {
					if (historyElement.get("ConnectionSub") != null && historyElement.get("Carrier") != null) {
						identifier = "" + historyElement.get("ConnectionSub") + historyElement.get("Carrier");
					} else if (historyElement.get("ConnectionSub") != null) {
						identifier = "" + historyElement.get("ConnectionSub");
					} else if (historyElement.get("Carrier") != null) {
						identifier = "" + historyElement.get("Carrier");
					}
				}
				// A non-null drawable here only signals that preferences hold a key for this
				// identifier; it is built untinted because only its presence matters.
				if(identifier!=null&&new SymbolsForHistory().drawableForIdentifier(activity, identifier, false)!=null) {
					new SymbolsForHistory().removeSymbolAndColorForIdentifier(activity, identifier);
				}
			}
			// Broadcast and close run on every delete path, including when nothing was removed.
			updateSymbol();
			dismiss();
		}
	}

    /**
     * Stores a symbol__color key on the one history entry. Anonymous Parse users keep history
     * locally: the whole list is read, the matching entry updated, the list written back and the
     * table refreshed. Otherwise the Speedtest2 object named by the entry's ObjectId is fetched
     * and saved in the background. A history broadcast is sent only after a successful save; a
     * failed fetch or save sends nothing.
     */
    private void saveSymbolInHistoryElement(final String symbolString) {
        SpeedTestHistory speedTestHistoryMethod = new SpeedTestHistory();
        if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ArrayList<HashMap<String, Object>> speedTestHistoryArray= speedTestHistoryMethod.getSpeedTestHistory(activity);
            int count=0;
            int id=-1;
            for(HashMap<String, Object> speedtestHashMap : speedTestHistoryArray) {
                // Entries are matched by map equality, and the loop does not stop, so the last
                // equal entry wins. With no match, no entry is changed.
                if(speedtestHashMap.equals(historyElement)) {
                    id=count;
                }
                count++;
            }
            if(id>=0) speedTestHistoryArray.get(id).put("Symbol", symbolString);
            // The list is written back even when no entry matched.
            speedTestHistoryMethod.replaceSpeedTestHistory(speedTestHistoryArray, activity);
            FragmentHistory fragmentHistory=new FragmentHistory();
            fragmentHistory.refreshTableWithCurrentSettings();

        } else {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Speedtest2");
            query.getInBackground((String) historyElement.get("ObjectId"), new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject object, ParseException e) {
                    if (e == null) {

                        object.put("Symbol", symbolString);
                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if(e==null) {
                                    new Broadcasts().updateHistroyBroadcastAfterLocalUpdate(activity);
                                }
                            }
                        });

                    }
                }
            });
        }

    }

    /**
     * Sends two local broadcasts, "HistoryUpdate" then "SymbolUpdate"; LocalBroadcastManager
     * delivers them only to receivers registered in this app process.
     */
    private void updateSymbol() {
        Intent localIntent = new Intent("HistoryUpdate");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(localIntent);

        Intent intent = new Intent("SymbolUpdate");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Counterpart of saveSymbolInHistoryElement that removes the entry's "Symbol" instead of
     * setting it, along the same local or Parse path.
     */
    private void removeSymbolInHistoryElement() {
        SpeedTestHistory speedTestHistoryMethod = new SpeedTestHistory();
        if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ArrayList<HashMap<String, Object>> speedTestHistoryArray= speedTestHistoryMethod.getSpeedTestHistory(activity);
            int count=0;
            int id=-1;
            for(HashMap<String, Object> speedtestHashMap : speedTestHistoryArray) {
                if(speedtestHashMap.equals(historyElement)) {
                    id=count;
                }
                count++;
            }
            if(id>=0) speedTestHistoryArray.get(id).remove("Symbol");
            speedTestHistoryMethod.replaceSpeedTestHistory(speedTestHistoryArray, activity);
            FragmentHistory fragmentHistory=new FragmentHistory();
            fragmentHistory.refreshTableWithCurrentSettings();

        } else {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Speedtest2");
            query.getInBackground((String) historyElement.get("ObjectId"), new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject object, ParseException e) {
                    if (e == null) {

                        object.remove("Symbol");
                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if(e==null) {
                                    new Broadcasts().updateHistroyBroadcastAfterLocalUpdate(activity);
                                }
                            }
                        });

                    }
                }
            });
        }
        // Broadcasts at once, before any background Parse removal finishes; onClick broadcasts
        // again after this returns.
        updateSymbol();
    }
}
