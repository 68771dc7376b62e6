/*
 * Maps symbol and colour choices to tinted drawables and chart colours, and stores them per
 * network identifier. A choice is carried as one string key "symbol__color", built by
 * generateSymbolColorKey and split apart by the two StringFromKey methods. Keys live either on a
 * history entry under "Symbol" or in the private "Symbol_Color" preferences file. That file is
 * keyed by SSID, "Ethernet" or a cellular ConnectionSub/Carrier string. The history-element
 * methods check the entry first and the preferences second. Instances hold no fields, so callers
 * create them freely.
 */
package org.torvodor.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import org.torvodor.speedspotlibrary.R;

public class SymbolsForHistory {
	
	/**
	 * This method reads a symbol/color key and returns a drawable that can be set in an imageView, optionally tinted with the color
	 * Example: "cable__blue"
	 */

	public Drawable drawableForSymbolsColorKey(Context context, String key, boolean colorImage) {
		String symbol;
		String color;
		Drawable drawableImage=null;
		symbol=symbolStringFromKey(key);
		color=colorStringFromKey(key);
		// A null key yields null for both parts, so the method returns null and loads nothing.
		if(symbol!=null&&color!=null) {
            // MULTIPLY scales each pixel's channels by the filter colour, so white areas of the
            // image take on the chosen colour.
            PorterDuffColorFilter colorFilter;
			// Colour names match ignoring case; an unrecognised name falls back to a fixed default
			// tint, whereas colorForKey falls back to opaque white.
			if(color.equalsIgnoreCase("purple")) {
                colorFilter= new PorterDuffColorFilter(0xff963c96, PorterDuff.Mode.MULTIPLY);
            } else if(color.equalsIgnoreCase("blue")) {
                colorFilter= new PorterDuffColorFilter(0xff25aae1, PorterDuff.Mode.MULTIPLY);
            } else if(color.equalsIgnoreCase("cyan")) {
                colorFilter= new PorterDuffColorFilter(0xff64e1ff, PorterDuff.Mode.MULTIPLY);
            } else if(color.equalsIgnoreCase("green")) {
                colorFilter= new PorterDuffColorFilter(0xffaad228, PorterDuff.Mode.MULTIPLY);
            } else if(color.equalsIgnoreCase("yellow")) {
                colorFilter= new PorterDuffColorFilter(0xffffe164, PorterDuff.Mode.MULTIPLY);
            } else if(color.equalsIgnoreCase("orange")) {
                colorFilter= new PorterDuffColorFilter(0xffffa000, PorterDuff.Mode.MULTIPLY);
            } else if(color.equalsIgnoreCase("red")) {
                colorFilter= new PorterDuffColorFilter(0xffbe2e29, PorterDuff.Mode.MULTIPLY);
            } else {
                colorFilter= new PorterDuffColorFilter(0xff643264, PorterDuff.Mode.MULTIPLY);
            }
			// Symbol names also match ignoring case, and any unlisted name shows symbol_circle, so
			// a key that splits into two parts always yields a drawable.
			if(symbol.equalsIgnoreCase("circle")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_circle);
			} else if (symbol.equalsIgnoreCase("doublecircle")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_doublecircle);
			} else if (symbol.equalsIgnoreCase("triplecircle")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_triplecircle);
			} else if (symbol.equalsIgnoreCase("tetracircle")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_tetracircle);
			} else if (symbol.equalsIgnoreCase("isdn")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_isdn);
			} else if (symbol.equalsIgnoreCase("dsl")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_dsl);
			} else if (symbol.equalsIgnoreCase("cable")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_cable);
			} else if (symbol.equalsIgnoreCase("satellite")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_satellite);
			} else if (symbol.equalsIgnoreCase("2g")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_2g);
			} else if (symbol.equalsIgnoreCase("3g")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_3g);
			} else if (symbol.equalsIgnoreCase("4g")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_4g);
			} else if (symbol.equalsIgnoreCase("lte")) {
				drawableImage=context.getResources().getDrawable(R.drawable.symbol_lte);
			}else if (symbol.equalsIgnoreCase("home")) {
                drawableImage=context.getResources().getDrawable(R.drawable.venue_button_white_adjust_private);
            } else if (symbol.equalsIgnoreCase("company")) {
                drawableImage=context.getResources().getDrawable(R.drawable.venue_button_white_adjust_company);
            } else if (symbol.equalsIgnoreCase("store")) {
                drawableImage=context.getResources().getDrawable(R.drawable.venue_button_white_adjust_store);
            } else if (symbol.equalsIgnoreCase("hotel")) {
                drawableImage=context.getResources().getDrawable(R.drawable.venue_button_white_adjust_hotel);
            } else if (symbol.equalsIgnoreCase("cafe")) {
                drawableImage=context.getResources().getDrawable(R.drawable.venue_button_white_adjust_cafe);
            } else if (symbol.equalsIgnoreCase("bar")) {
                drawableImage=context.getResources().getDrawable(R.drawable.venue_button_white_adjust_bar);
            } else if (symbol.equalsIgnoreCase("restaurant")) {
                drawableImage=context.getResources().getDrawable(R.drawable.venue_button_white_adjust_restaurant);
            } else if (symbol.equalsIgnoreCase("street")) {
                drawableImage=context.getResources().getDrawable(R.drawable.venue_button_white_adjust_street);
            }else {
                drawableImage=context.getResources().getDrawable(R.drawable.symbol_circle); //this is default symbol
			}
            // mutate gives this drawable its own state so the filter does not tint other drawables
            // loaded from the same resource; with colorImage false the untinted image is returned.
            if(colorImage) {
                drawableImage=drawableImage.mutate();
                drawableImage.setColorFilter(colorFilter);
            }
		}
		return drawableImage;
	}

    /**
     * This method reads the color identifier from a key, returns an int for use as a color (in charts etc...)
     */
    public int colorForKey(String key) {
        // Same colour names as the tint table, returned as opaque ARGB ints; e.g. "cable__red"
        // gives Color.argb(255, 190, 46, 41).
        String color=colorStringFromKey(key);
        if(color.equalsIgnoreCase("purple")) {
            return Color.argb(255, 150, 60, 150);
        } else if(color.equalsIgnoreCase("blue")) {
            return Color.argb(255, 37, 170, 225);
        } else if(color.equalsIgnoreCase("cyan")) {
            return  Color.argb(255, 100, 225, 255);
        } else if(color.equalsIgnoreCase("green")) {
            return  Color.argb(255, 170, 210, 40);
        } else if(color.equalsIgnoreCase("yellow")) {
            return Color.argb(255, 255, 225, 100);
        } else if(color.equalsIgnoreCase("orange")) {
            return Color.argb(255, 252, 160, 0);
        } else if(color.equalsIgnoreCase("red")) {
            return Color.argb(255, 190, 46, 41);
        } else {
            return Color.argb(255, 255, 255, 255);
        }
    }

    /**
     * Missing parts get defaults, so the result is never null: (null, null) gives "circle__blue",
     * and ("dsl", "red") gives "dsl__red".
     */
    public String generateSymbolColorKey(String symbol, String color) {
        if(symbol==null) symbol="circle";
        if(color==null) color="blue";
        return symbol+"__"+color;
    }

    /**
     * Splits on the double underscore and returns the part before it, e.g. "cable__blue" gives
     * "cable"; a null key gives null.
     */
    public String symbolStringFromKey(String key) {
        if(key!=null) {
            String[] separated=key.split("__");
            if(separated[1]!=null) return separated[0];
        }
        return null;
    }

    /**
     * Returns the part after the double underscore, e.g. "cable__blue" gives "blue"; a null key
     * gives null.
     */
    public String colorStringFromKey(String key) {
        if(key!=null) {
            String[] separated=key.split("__");
            if(separated[1]!=null) return separated[1];
        }
        return null;
    }

	
	/**
	 * This method sets a symbol string in key-value storage, takes a symbol and color as input.
	 * Example: "circle" and "red"
	 * Example: "Home" and "Blue"
	 */
	
	public void setSymbolAndColorForIdentifier(Context context, String identifier, String symbol, String color) {
        // Replaces any earlier key stored for this identifier, with null parts defaulted as in
        // generateSymbolColorKey; apply writes to disk asynchronously.
        SharedPreferences.Editor torvodorEditor = context.getSharedPreferences("Symbol_Color", Context.MODE_PRIVATE).edit();
        torvodorEditor.putString(identifier, generateSymbolColorKey(symbol, color)).apply();
	}

    /**
     * Removing an identifier that has no entry changes nothing.
     */
    public void removeSymbolAndColorForIdentifier(Context context, String identifier) {
        SharedPreferences.Editor torvodorEditor = context.getSharedPreferences("Symbol_Color", Context.MODE_PRIVATE).edit();
        torvodorEditor.remove(identifier).apply();
    }
	
	/**
	 * This method gets a symbol/color key from key-value storage.
	 */
	
	public String getSymbolColorKeyForIdentifier(Context context, String identifier) {

		SharedPreferences sharedPref = context.getSharedPreferences(
                "Symbol_Color", Context.MODE_PRIVATE);
		// Null means no key is stored for this identifier.
		return sharedPref.getString(identifier, null);
	}

	/**
	 * Null when the identifier is null or has no stored key; otherwise the stored key is turned
	 * into a drawable.
	 */
	public Drawable drawableForIdentifier(Context context, String identifier, boolean colorImage) {
		Drawable drawable=null;
        if(identifier!=null) {
            String symbolColor = getSymbolColorKeyForIdentifier(context, identifier);
            if(symbolColor!=null) {
                drawable=drawableForSymbolsColorKey(context, symbolColor, colorImage);
            }
        }
        return drawable;
	}

    /**
     * The entry's own Symbol key takes precedence. Otherwise an identifier is derived from the
     * SSID, Ethernet or cellular fields in the same order the dialog uses, and its stored key is
     * returned. Returns null when neither exists; historyElement itself must not be null.
     */
    public String symbolColorKeyForHistoryElement(Context context, HashMap<String, Object> historyElement) {
        String symbolColorKey=null;
        if(historyElement.get("Symbol")!=null) {
            symbolColorKey=(String)historyElement.get("Symbol");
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
            if (identifier != null) {
                symbolColorKey = getSymbolColorKeyForIdentifier(context, identifier);
            }
        }
        return symbolColorKey;
    }

    /**
     * Returns null exactly when symbolColorKeyForHistoryElement finds no key.
     */
    public Drawable drawableForHistoryElement(Context context, HashMap<String, Object> historyElement, boolean colorImage) {
        Drawable drawable=null;
        String symbolColorKey = symbolColorKeyForHistoryElement(context, historyElement);
        if(symbolColorKey!=null) {
            drawable=drawableForSymbolsColorKey(context, symbolColorKey, colorImage);
        }
        return drawable;
    }

    /**
     * Presence test only: the drawable is built untinted because it is discarded after the null
     * check.
     */
    public boolean checkHistoryElementForSymbol(Context context, HashMap<String, Object> historyElement) {
        Drawable drawableFromHistoryElement=drawableForHistoryElement(context, historyElement, false);
        return drawableFromHistoryElement!=null;
    }

}
