/*
 * Exposes one shared CreateAnalyticsEvent instance, which crash descriptions read; initAnalytics
 * has an empty body.
 */
package org.torvodor.notifications;

import android.content.Context;

public class AnalyticsHelper {

    final static CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    public static void initAnalytics(Context context) {
    }
}
