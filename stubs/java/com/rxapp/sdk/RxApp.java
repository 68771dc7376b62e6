// Stand-in for the outside RxApp ad SDK, with only the member the app calls; no ad is ever served.
package com.rxapp.sdk;

import android.app.Activity;

public final class RxApp {

    private RxApp() {
    }

    public static void fetch(Activity activity) {
    }
}
