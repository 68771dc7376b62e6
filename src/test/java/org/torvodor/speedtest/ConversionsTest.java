/*
 * Checks two things: the Conversions histogram round trip through the string form stored in Parse,
 * and the SpeedColors mapping from speed to colour, using fixed numbers.
 */
package org.torvodor.speedtest;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/**
 * The units and colours that the results page and the history details show.
 */
public class ConversionsTest {

    @Test
    public void histogramSurvivesTheParseFormatInBytesPerSecond() {
        Conversions conversions = new Conversions();
        // The null sample is dropped, so three inputs give two stored strings.
        ArrayList<String> stored = conversions.speedHistogramForParse(new ArrayList<Double>(Arrays.asList(1.0, null, 0.5)));

        assertEquals(2, stored.size());
        ArrayList<Double> readBack = conversions.speedHistogramFromParseToDoubleArray(stored);
        // 1.0 Mbps comes back as 131072 bytes per second, that is 1024 × 1024 bits / 8. The second
        // value, 0.5 Mbps, is doubled back to 1.
        assertEquals(131072.0, readBack.get(0), 0.001);
        assertEquals(1.0, conversions.BytesPerSecondToMbps(readBack.get(1)) * 2, 0.0001);

        // a phone set to German writes a decimal comma
        Locale phone = Locale.getDefault();
        // The German default locale writes a decimal comma, and the read-back must still parse it.
        // The finally block restores the locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            stored = conversions.speedHistogramForParse(new ArrayList<Double>(Arrays.asList(1.0)));
            assertEquals(131072.0, conversions.speedHistogramFromParseToDoubleArray(stored).get(0), 0.001);
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void downloadIsColouredLikeHalfItsSpeedAsUpload() {
        SpeedColors colors = new SpeedColors();

        // Upload at 3 and download at 6 get the same colour. NaN and a negative speed each get
        // their own fixed colour.
        assertEquals(colors.uploadSpeedColor(3), colors.downloadSpeedColor(6));
        assertEquals(Color.rgb(190, 46, 41), colors.uploadSpeedColor(Double.NaN));
        assertEquals(Color.rgb(121, 190, 41), colors.uploadSpeedColor(6));
        assertEquals(Color.rgb(40, 40, 40), colors.uploadSpeedColor(-1));
    }
}
