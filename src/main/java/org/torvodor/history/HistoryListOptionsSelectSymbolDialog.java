/*
 * Shows a dialog where the user picks one of seven colors and one of twenty symbols for a history
 * entry, and carries the choice on to a follow-up dialog. onCreate fills the layout with tinted
 * color swatches and symbol icons, then applies a starting color and symbol. Every tap goes
 * through onClick, which calls colorSymbols or selectSymbol; these update the color and symbol
 * fields and mark the chosen item by leaving it fully opaque while dimming the rest. The set
 * button hands those two fields, together with the entry, ssidOnly and the apply-for-all flag
 * received in the constructor, to HistoryListOptionsSetSymbolDialog and closes this dialog.
 */
package org.torvodor.history;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.util.HashMap;

import org.torvodor.speedspotlibrary.R;

/**
 * The dialog is its own click listener for every swatch, every symbol and both buttons, so all
 * taps arrive in onClick and are told apart by view id.
 */
public class HistoryListOptionsSelectSymbolDialog extends Dialog implements View.OnClickListener {

    /**
     * Used to load drawables in onCreate and passed on as the host of the follow-up dialog.
     */
    public Activity activity;
    public Dialog d;

    public ImageView colorPurple, colorBlue, colorCyan, colorGreen, colorYellow, colorOrange, colorRed;
    ImageView symbolCircle, symbolDoubleCircle, symbolTripleCircle, symbolTetraCircle, symbolISDN, symbolDSL, symbolCable, symbolSatellite, symbol2G, symbol3G, symbol4G, symbolLTE, symbolHome, symbolCompany, symbolStore, symbolHotel, symbolCafe, symbolBar, symbolRestaurant, symbolStreet;
    /**
     * Swatch drawables are kept in fields only while onCreate tints them; colorSymbols never
     * changes them, so each swatch keeps its own color.
     */
    Drawable drawColorPurple, drawColorBlue, drawColorCyan, drawColorGreen, drawColorYellow, drawColorOrange, drawColorRed;
    /**
     * These references are the same drawable objects shown by the symbol ImageViews, which lets
     * colorSymbols retint every icon in place without setting new images.
     */
    Drawable drawSymbolCircle, drawSymbolDoubleCircle, drawSymbolTripleCircle, drawSymbolTetraCircle, drawSymbolISDN, drawSymbolDSL, drawSymbolCable, drawSymbolSatellite, drawSymbol2G, drawSymbol3G, drawSymbol4G, drawSymbolLTE, drawSymbolHome, drawSymbolCompany, drawSymbolStore, drawSymbolHotel, drawSymbolCafe, drawSymbolBar, drawSymbolRestaurant, drawSymbolStreet;

    /**
     * Received from the caller and passed through unchanged to the follow-up dialog; nothing in
     * this class reads or changes it.
     */
    Boolean applyForAllBoolean;
    /**
     * symbol and color first hold the caller's values, which may be null; from onCreate on they
     * hold the current selection, since colorSymbols and selectSymbol overwrite them.
     */
    String ssidOnly, symbol, color;
    HashMap<String, Object> historyElement;
    Button cancel;
    Button set;

    /**
     * The constructor only stores its arguments; views exist only after onCreate, so colorSymbols
     * and selectSymbol must not run before the dialog is created or they would fail on unset view
     * fields.
     */
    public HistoryListOptionsSelectSymbolDialog(Activity a, HashMap<String, Object> historyElement1, String ssidOnly1, String symbol1, String color1, Boolean applyForAllBoolean1) {
        super(a);
        activity = a;
        historyElement = historyElement1;
        symbol = symbol1;
        color = color1;
        applyForAllBoolean = applyForAllBoolean1;
        ssidOnly = ssidOnly1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this call has
        // to stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.history_symbol_selection);

        cancel = (Button) findViewById(R.id.buttonCancel);
        cancel.setOnClickListener(this);
        set = (Button) findViewById(R.id.buttonSet);
        set.setOnClickListener(this);

        // Each swatch shows the plain circle drawable under a MULTIPLY filter, which scales every
        // pixel's channels by the given color so white areas take on that color; the seven
        // constants here must stay the same as those in colorSymbols or a swatch would not match
        // the tint it applies.
        colorPurple = (ImageView) findViewById(R.id.color_purple);
        drawColorPurple = activity.getResources().getDrawable(R.drawable.symbol_circle);
        drawColorPurple.setColorFilter(new PorterDuffColorFilter(0xFF963c96, PorterDuff.Mode.MULTIPLY));
        colorPurple.setImageDrawable(drawColorPurple);
        colorPurple.setOnClickListener(this);
        colorBlue = (ImageView) findViewById(R.id.color_blue);
        drawColorBlue = activity.getResources().getDrawable(R.drawable.symbol_circle);
        drawColorBlue.setColorFilter(new PorterDuffColorFilter(0xFF25aae1, PorterDuff.Mode.MULTIPLY));
        colorBlue.setImageDrawable(drawColorBlue);
        colorBlue.setOnClickListener(this);
        colorCyan = (ImageView) findViewById(R.id.color_cyan);
        drawColorCyan = activity.getResources().getDrawable(R.drawable.symbol_circle);
        drawColorCyan.setColorFilter(new PorterDuffColorFilter(0xFF64e1ff, PorterDuff.Mode.MULTIPLY));
        colorCyan.setImageDrawable(drawColorCyan);
        colorCyan.setOnClickListener(this);
        colorGreen = (ImageView) findViewById(R.id.color_green);
        drawColorGreen = activity.getResources().getDrawable(R.drawable.symbol_circle);
        drawColorGreen.setColorFilter(new PorterDuffColorFilter(0xFFaad228, PorterDuff.Mode.MULTIPLY));
        colorGreen.setImageDrawable(drawColorGreen);
        colorGreen.setOnClickListener(this);
        colorYellow = (ImageView) findViewById(R.id.color_yellow);
        drawColorYellow = activity.getResources().getDrawable(R.drawable.symbol_circle);
        drawColorYellow.setColorFilter(new PorterDuffColorFilter(0xFFffe164, PorterDuff.Mode.MULTIPLY));
        colorYellow.setImageDrawable(drawColorYellow);
        colorYellow.setOnClickListener(this);
        colorOrange = (ImageView) findViewById(R.id.color_orange);
        drawColorOrange = activity.getResources().getDrawable(R.drawable.symbol_circle);
        drawColorOrange.setColorFilter(new PorterDuffColorFilter(0xFFffa000, PorterDuff.Mode.MULTIPLY));
        colorOrange.setImageDrawable(drawColorOrange);
        colorOrange.setOnClickListener(this);
        colorRed = (ImageView) findViewById(R.id.color_red);
        drawColorRed = activity.getResources().getDrawable(R.drawable.symbol_circle);
        drawColorRed.setColorFilter(new PorterDuffColorFilter(0xFFbe2e29, PorterDuff.Mode.MULTIPLY));
        colorRed.setImageDrawable(drawColorRed);
        colorRed.setOnClickListener(this);

        // Symbol icons are loaded without a filter here; their tint comes from the colorSymbols
        // call at the end of onCreate.
        symbolCircle = (ImageView) findViewById(R.id.symbol_circle);
        drawSymbolCircle = activity.getResources().getDrawable(R.drawable.symbol_circle);
        symbolCircle.setImageDrawable(drawSymbolCircle);
        symbolCircle.setOnClickListener(this);
        symbolDoubleCircle = (ImageView) findViewById(R.id.symbol_doublecircle);
        drawSymbolDoubleCircle = activity.getResources().getDrawable(R.drawable.symbol_doublecircle);
        symbolDoubleCircle.setImageDrawable(drawSymbolDoubleCircle);
        symbolDoubleCircle.setOnClickListener(this);
        symbolTripleCircle = (ImageView) findViewById(R.id.symbol_triplecircle);
        drawSymbolTripleCircle = activity.getResources().getDrawable(R.drawable.symbol_triplecircle);
        symbolTripleCircle.setImageDrawable(drawSymbolTripleCircle);
        symbolTripleCircle.setOnClickListener(this);
        symbolTetraCircle = (ImageView) findViewById(R.id.symbol_tetracircle);
        drawSymbolTetraCircle = activity.getResources().getDrawable(R.drawable.symbol_tetracircle);
        symbolTetraCircle.setImageDrawable(drawSymbolTetraCircle);
        symbolTetraCircle.setOnClickListener(this);
        symbolISDN = (ImageView) findViewById(R.id.symbol_isdn);
        drawSymbolISDN = activity.getResources().getDrawable(R.drawable.symbol_isdn);
        symbolISDN.setImageDrawable(drawSymbolISDN);
        symbolISDN.setOnClickListener(this);
        symbolDSL = (ImageView) findViewById(R.id.symbol_dsl);
        drawSymbolDSL = activity.getResources().getDrawable(R.drawable.symbol_dsl);
        symbolDSL.setImageDrawable(drawSymbolDSL);
        symbolDSL.setOnClickListener(this);
        symbolCable = (ImageView) findViewById(R.id.symbol_cable);
        drawSymbolCable = activity.getResources().getDrawable(R.drawable.symbol_cable);
        symbolCable.setImageDrawable(drawSymbolCable);
        symbolCable.setOnClickListener(this);
        symbolSatellite = (ImageView) findViewById(R.id.symbol_satellite);
        drawSymbolSatellite = activity.getResources().getDrawable(R.drawable.symbol_satellite);
        symbolSatellite.setImageDrawable(drawSymbolSatellite);
        symbolSatellite.setOnClickListener(this);
        symbol2G = (ImageView) findViewById(R.id.symbol_2G);
        drawSymbol2G = activity.getResources().getDrawable(R.drawable.symbol_2g);
        symbol2G.setImageDrawable(drawSymbol2G);
        symbol2G.setOnClickListener(this);
        symbol3G = (ImageView) findViewById(R.id.symbol_3G);
        drawSymbol3G = activity.getResources().getDrawable(R.drawable.symbol_3g);
        symbol3G.setImageDrawable(drawSymbol3G);
        symbol3G.setOnClickListener(this);
        symbol4G = (ImageView) findViewById(R.id.symbol_4G);
        drawSymbol4G = activity.getResources().getDrawable(R.drawable.symbol_4g);
        symbol4G.setImageDrawable(drawSymbol4G);
        symbol4G.setOnClickListener(this);
        symbolLTE = (ImageView) findViewById(R.id.symbol_LTE);
        drawSymbolLTE = activity.getResources().getDrawable(R.drawable.symbol_lte);
        symbolLTE.setImageDrawable(drawSymbolLTE);
        symbolLTE.setOnClickListener(this);
        symbolHome = (ImageView) findViewById(R.id.symbol_home);
        drawSymbolHome = activity.getResources().getDrawable(R.drawable.venue_button_white_adjust_private);
        symbolHome.setImageDrawable(drawSymbolHome);
        symbolHome.setOnClickListener(this);
        symbolCompany = (ImageView) findViewById(R.id.symbol_company);
        drawSymbolCompany = activity.getResources().getDrawable(R.drawable.venue_button_white_adjust_company);
        symbolCompany.setImageDrawable(drawSymbolCompany);
        symbolCompany.setOnClickListener(this);
        symbolStore = (ImageView) findViewById(R.id.symbol_store);
        drawSymbolStore = activity.getResources().getDrawable(R.drawable.venue_button_white_adjust_store);
        symbolStore.setImageDrawable(drawSymbolStore);
        symbolStore.setOnClickListener(this);
        symbolHotel = (ImageView) findViewById(R.id.symbol_hotel);
        drawSymbolHotel = activity.getResources().getDrawable(R.drawable.venue_button_white_adjust_hotel);
        symbolHotel.setImageDrawable(drawSymbolHotel);
        symbolHotel.setOnClickListener(this);
        symbolCafe = (ImageView) findViewById(R.id.symbol_cafe);
        drawSymbolCafe = activity.getResources().getDrawable(R.drawable.venue_button_white_adjust_cafe);
        symbolCafe.setImageDrawable(drawSymbolCafe);
        symbolCafe.setOnClickListener(this);
        symbolBar = (ImageView) findViewById(R.id.symbol_bar);
        drawSymbolBar = activity.getResources().getDrawable(R.drawable.venue_button_white_adjust_bar);
        symbolBar.setImageDrawable(drawSymbolBar);
        symbolBar.setOnClickListener(this);
        symbolRestaurant = (ImageView) findViewById(R.id.symbol_restaurant);
        drawSymbolRestaurant = activity.getResources().getDrawable(R.drawable.venue_button_white_adjust_restaurant);
        symbolRestaurant.setImageDrawable(drawSymbolRestaurant);
        symbolRestaurant.setOnClickListener(this);
        symbolStreet = (ImageView) findViewById(R.id.symbol_street);
        drawSymbolStreet = activity.getResources().getDrawable(R.drawable.venue_button_white_adjust_street);
        symbolStreet.setImageDrawable(drawSymbolStreet);
        symbolStreet.setOnClickListener(this);


        // A null starting color falls back to blue. A name that colorSymbols does not recognize
        // highlights purple, but the color field keeps the string as it was given, and that string
        // is what the set button passes on.
        if (color != null) {
            colorSymbols(color);
        } else {
            colorSymbols("blue");
        }

        // Runs after the color step. It only changes opacity, so it keeps the tint just applied. A
        // null symbol falls back to circle, and an unrecognized name highlights the circle icon
        // while the symbol field keeps the given string.
        if (symbol != null) {
            selectSymbol(symbol);
        } else {
            selectSymbol("circle");
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id. The lowercase names passed below are the same
        // strings colorSymbols and selectSymbol compare against, and they become the values handed
        // to the follow-up dialog. Example: tapping the swatch with id color_green stores "green"
        // and tints all symbols with the green filter.
        int id = v.getId();
        if (id == R.id.color_purple) {
            colorSymbols("purple");
        } else if (id == R.id.color_blue) {
            colorSymbols("blue");
        } else if (id == R.id.color_cyan) {
            colorSymbols("cyan");
        } else if (id == R.id.color_green) {
            colorSymbols("green");
        } else if (id == R.id.color_yellow) {
            colorSymbols("yellow");
        } else if (id == R.id.color_orange) {
            colorSymbols("orange");
        } else if (id == R.id.color_red) {
            colorSymbols("red");
        } else if (id == R.id.symbol_circle) {
            selectSymbol("circle");
        } else if (id == R.id.symbol_doublecircle) {
            selectSymbol("doublecircle");
        } else if (id == R.id.symbol_triplecircle) {
            selectSymbol("triplecircle");
        } else if (id == R.id.symbol_tetracircle) {
            selectSymbol("tetracircle");
        } else if (id == R.id.symbol_isdn) {
            selectSymbol("isdn");
        } else if (id == R.id.symbol_dsl) {
            selectSymbol("dsl");
        } else if (id == R.id.symbol_cable) {
            selectSymbol("cable");
        } else if (id == R.id.symbol_satellite) {
            selectSymbol("satellite");
        } else if (id == R.id.symbol_2G) {
            selectSymbol("2g");
        } else if (id == R.id.symbol_3G) {
            selectSymbol("3g");
        } else if (id == R.id.symbol_4G) {
            selectSymbol("4g");
        } else if (id == R.id.symbol_LTE) {
            selectSymbol("lte");
        } else if (id == R.id.symbol_home) {
            selectSymbol("home");
        } else if (id == R.id.symbol_company) {
            selectSymbol("company");
        } else if (id == R.id.symbol_store) {
            selectSymbol("store");
        } else if (id == R.id.symbol_hotel) {
            selectSymbol("hotel");
        } else if (id == R.id.symbol_cafe) {
            selectSymbol("cafe");
        } else if (id == R.id.symbol_bar) {
            selectSymbol("bar");
        } else if (id == R.id.symbol_restaurant) {
            selectSymbol("restaurant");
        } else if (id == R.id.symbol_street) {
            selectSymbol("street");
        } else if (id == R.id.buttonSet) {
            // If either value is null the tap does nothing and this dialog stays open; otherwise
            // the chosen symbol and color go on together with the entry, ssidOnly and the flag
            // exactly as the constructor received them.
            if (symbol != null && color != null) {
                HistoryListOptionsSetSymbolDialog setSymbol = new HistoryListOptionsSetSymbolDialog(activity, historyElement, ssidOnly, symbol, color, applyForAllBoolean);
                // A transparent window background means only what the follow-up dialog's own
                // layout draws is visible, without the default dialog panel behind it.
                setSymbol.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                setSymbol.show();
                // This dialog closes only after the next one is shown, so the selection is handed
                // over before this instance goes away.
                dismiss();
            }
        } else if (id == R.id.buttonCancel) {
            // Cancel closes the dialog without creating the follow-up, so the choice made here is
            // dropped.
            dismiss();
        }
    }

    /**
     * Sets the current color and updates both the swatch row and every symbol icon to match.
     * Opacity works as a selection marker: every swatch is first dimmed to 0.3 and then exactly
     * one is raised back to 1, so no earlier highlight can remain.
     */
    private void colorSymbols(String color1) {
        color = color1;

        // Dimming all seven before the match means the previously chosen swatch needs no separate
        // reset.
        colorPurple.setAlpha(0.3f);
        colorBlue.setAlpha(0.3f);
        colorCyan.setAlpha(0.3f);
        colorGreen.setAlpha(0.3f);
        colorYellow.setAlpha(0.3f);
        colorOrange.setAlpha(0.3f);
        colorRed.setAlpha(0.3f);

        PorterDuffColorFilter colorFilter;

        // Matching ignores case, so "Blue" or "BLUE" selects the same filter and swatch as "blue".
        // Any other string, including an empty one, reaches the final else and shows purple.
        if (color1.equalsIgnoreCase("purple")) {
            colorFilter = new PorterDuffColorFilter(0xFF963c96, PorterDuff.Mode.MULTIPLY);
            colorPurple.setAlpha(1f);
        } else if (color1.equalsIgnoreCase("blue")) {
            colorFilter = new PorterDuffColorFilter(0xFF25aae1, PorterDuff.Mode.MULTIPLY);
            colorBlue.setAlpha(1f);
        } else if (color1.equalsIgnoreCase("cyan")) {
            colorFilter = new PorterDuffColorFilter(0xFF64e1ff, PorterDuff.Mode.MULTIPLY);
            colorCyan.setAlpha(1f);
        } else if (color1.equalsIgnoreCase("green")) {
            colorFilter = new PorterDuffColorFilter(0xFFaad228, PorterDuff.Mode.MULTIPLY);
            colorGreen.setAlpha(1f);
        } else if (color1.equalsIgnoreCase("yellow")) {
            colorFilter = new PorterDuffColorFilter(0xFFffe164, PorterDuff.Mode.MULTIPLY);
            colorYellow.setAlpha(1f);
        } else if (color1.equalsIgnoreCase("orange")) {
            colorFilter = new PorterDuffColorFilter(0xFFffa000, PorterDuff.Mode.MULTIPLY);
            colorOrange.setAlpha(1f);
        } else if (color1.equalsIgnoreCase("red")) {
            colorFilter = new PorterDuffColorFilter(0xFFbe2e29, PorterDuff.Mode.MULTIPLY);
            colorRed.setAlpha(1f);
        } else {
            colorFilter = new PorterDuffColorFilter(0xFF963c96, PorterDuff.Mode.MULTIPLY);
            colorPurple.setAlpha(1f);
        }

        // A single filter object is shared by all twenty symbol drawables, so each icon previews
        // the chosen color; the swatch drawables are left alone.
        drawSymbolCircle.setColorFilter(colorFilter);
        drawSymbolDoubleCircle.setColorFilter(colorFilter);
        drawSymbolTripleCircle.setColorFilter(colorFilter);
        drawSymbolTetraCircle.setColorFilter(colorFilter);
        drawSymbolISDN.setColorFilter(colorFilter);
        drawSymbolDSL.setColorFilter(colorFilter);
        drawSymbolCable.setColorFilter(colorFilter);
        drawSymbolSatellite.setColorFilter(colorFilter);
        drawSymbol2G.setColorFilter(colorFilter);
        drawSymbol3G.setColorFilter(colorFilter);
        drawSymbol4G.setColorFilter(colorFilter);
        drawSymbolLTE.setColorFilter(colorFilter);
        drawSymbolHome.setColorFilter(colorFilter);
        drawSymbolCompany.setColorFilter(colorFilter);
        drawSymbolStore.setColorFilter(colorFilter);
        drawSymbolHotel.setColorFilter(colorFilter);
        drawSymbolCafe.setColorFilter(colorFilter);
        drawSymbolBar.setColorFilter(colorFilter);
        drawSymbolRestaurant.setColorFilter(colorFilter);
        drawSymbolStreet.setColorFilter(colorFilter);

    }

    /**
     * Sets the current symbol and marks it the same way colorSymbols marks colors: all twenty
     * icons are dimmed to 0.3, then the matching one goes back to 1. Only opacity changes, so the
     * tint set by colorSymbols stays. Example: selectSymbol("LTE") dims every icon, then the
     * case-insensitive "lte" branch makes the LTE icon fully opaque.
     */
    private void selectSymbol(String symbol1) {
        symbol = symbol1;

        symbolCircle.setAlpha(0.3f);
        symbolDoubleCircle.setAlpha(0.3f);
        symbolTripleCircle.setAlpha(0.3f);
        symbolTetraCircle.setAlpha(0.3f);
        symbolISDN.setAlpha(0.3f);
        symbolDSL.setAlpha(0.3f);
        symbolCable.setAlpha(0.3f);
        symbolSatellite.setAlpha(0.3f);
        symbol2G.setAlpha(0.3f);
        symbol3G.setAlpha(0.3f);
        symbol4G.setAlpha(0.3f);
        symbolLTE.setAlpha(0.3f);
        symbolHome.setAlpha(0.3f);
        symbolCompany.setAlpha(0.3f);
        symbolStore.setAlpha(0.3f);
        symbolHotel.setAlpha(0.3f);
        symbolCafe.setAlpha(0.3f);
        symbolBar.setAlpha(0.3f);
        symbolRestaurant.setAlpha(0.3f);
        symbolStreet.setAlpha(0.3f);

        // Names are compared ignoring case, in the same order as the icons are dimmed; a name
        // matching none of them lands in the final else.
        if (symbol1.equalsIgnoreCase("circle")) {
            symbolCircle.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("doublecircle")) {
            symbolDoubleCircle.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("triplecircle")) {
            symbolTripleCircle.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("tetracircle")) {
            symbolTetraCircle.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("isdn")) {
            symbolISDN.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("dsl")) {
            symbolDSL.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("cable")) {
            symbolCable.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("satellite")) {
            symbolSatellite.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("2g")) {
            symbol2G.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("3g")) {
            symbol3G.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("4g")) {
            symbol4G.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("lte")) {
            symbolLTE.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("home")) {
            symbolHome.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("company")) {
            symbolCompany.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("store")) {
            symbolStore.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("hotel")) {
            symbolHotel.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("cafe")) {
            symbolCafe.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("bar")) {
            symbolBar.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("restaurant")) {
            symbolRestaurant.setAlpha(1f);
        } else if (symbol1.equalsIgnoreCase("street")) {
            symbolStreet.setAlpha(1f);
        } else {
            symbolCircle.setAlpha(1f);
        }
    }
}
