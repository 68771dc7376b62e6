/*
 * Converts speeds between Mbps and bytes per second using binary megabits of 1024 × 1024 bits. It
 * also turns a speed history into two-decimal strings in bytes per second and parses such strings
 * back. The parser returns the numbers it reads without converting them back to Mbps.
 */
package org.torvodor.speedtest;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Locale;

public class Conversions
{

    public double MbpsToBytesPerSecond(double Mbps)
    {
        // Example: 8 Mbps gives 8 × 1 048 576 / 8 = 1 048 576 bytes per second.
        return Mbps * 1024.0 * 1024.0 / 8.0;
    }

    public double BytesPerSecondToMbps(double BytesPerSecond)
    {
        // Inverse of MbpsToBytesPerSecond: 1 048 576 bytes per second gives 8.0.
        return BytesPerSecond / 1024.0 / 1024.0 * 8.0;
    }

    public ArrayList<String> speedHistogramForParse(ArrayList<Double> speedHistoryMbps)
    {
        Conversions sc = new Conversions();
        ArrayList<String> speedHistoryList_BytesPerSecond = new ArrayList<String>();

        if (speedHistoryMbps != null)
            for (Double speedValue : speedHistoryMbps)
                if (speedValue != null)
                    speedHistoryList_BytesPerSecond.add(String.format("%.2f", Double.valueOf(sc.MbpsToBytesPerSecond(speedValue))));

        return speedHistoryList_BytesPerSecond;
    }

    public ArrayList<Double> speedHistogramFromParseToDoubleArray(ArrayList<String> speedHistoryMbps)
    {
        Conversions sc = new Conversions();
        ArrayList<Double> speedHistoryList = new ArrayList<Double>();

        if (speedHistoryMbps != null)
            for (String speedValueString : speedHistoryMbps)
                if (speedValueString != null)
                    try
                    {
                        // Tries US notation first, with grouping off, and requires the whole
                        // string to be consumed; "1048576,00" stops at the comma and falls through
                        // to the German parse.
                        NumberFormat usFormat = NumberFormat.getInstance(Locale.US);
                        usFormat.setGroupingUsed(false);
                        ParsePosition usPosition = new ParsePosition(0);
                        Number speedValueNumber = usFormat.parse(speedValueString, usPosition);
                        if (speedValueNumber == null || usPosition.getIndex() != speedValueString.length())
                            throw new ParseException(speedValueString, usPosition.getIndex());
                        speedHistoryList.add(Double.valueOf(speedValueNumber.doubleValue()));
                    }
                    catch (ParseException e)
                    {
                        try
                        {
                            // German notation reads the comma as the decimal separator, so
                            // "1048576,00" gives 1048576.0; a string neither format accepts is
                            // dropped silently.
                            Number speedValueNumber = NumberFormat.getInstance(Locale.GERMAN).parse(speedValueString);
                            speedHistoryList.add(Double.valueOf(speedValueNumber.doubleValue()));
                        }
                        catch (ParseException e2){
                        }
                    }

        return speedHistoryList;
    }

}
