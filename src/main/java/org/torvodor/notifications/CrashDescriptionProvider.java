/*
 * Turns an uncaught throwable into one text line for crash reporting. The line combines the
 * last-used marker from the shared analytics event, the advertisement flag from preferences, the
 * message if there is one, and the full stack trace. It is logged at error level and returned.
 */
package org.torvodor.notifications;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

final class CrashDescriptionProvider {
    final Context context;

    CrashDescriptionProvider(Context context) {
        this.context = context;
    }

    public String getDescription(final String threadName, final Throwable t) {
        final StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        final String stackTrace = sw.toString();
        final StringBuilder exceptionDescription = new StringBuilder();
        String lastUsed = "";

        // The last-used part is added only when set and non-empty; likewise the message part needs
        // a non-null message. Sample result: "LastUsed: X; Ads:false; Message: boom; Stacktrace:
        // ...".
        if (AnalyticsHelper.createAnalyticsEvent.lastUsed != null && !AnalyticsHelper.createAnalyticsEvent.lastUsed.equalsIgnoreCase("")) {
            lastUsed = "LastUsed: " + AnalyticsHelper.createAnalyticsEvent.lastUsed + "; ";
        }
        // Defaults to false when the Advertisement preferences have no isActive entry.
        Boolean isAds = context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("isActive", false);
        String errorMessage = "";
        if (t.getMessage() != null) {
            errorMessage = "Message: " + t.getMessage() + "; ";
        }

        Log.e("Error",lastUsed + "Ads:" + isAds + "; " + errorMessage + "Stacktrace: " + stackTrace);

        exceptionDescription.append(lastUsed + "Ads:" + isAds + "; " + errorMessage + "Stacktrace: " + stackTrace);

        return exceptionDescription.toString();
    }
}
