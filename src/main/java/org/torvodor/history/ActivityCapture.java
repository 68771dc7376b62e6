/*
 * Pairs a HistoryDetailsActivity with an Activity, both fixed at construction in final fields; the
 * class is package-private and has no methods.
 */
package org.torvodor.history;

import android.app.Activity;

final class ActivityCapture {
    private final HistoryDetailsActivity historyDetailsActivity;
    private final Activity activity;

    ActivityCapture(final HistoryDetailsActivity historyDetailsActivity, final Activity activity) {
        this.historyDetailsActivity = historyDetailsActivity;
        this.activity = activity;
    }
}
