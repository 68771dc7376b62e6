/*
 * Ends a location request after a set time: when the countdown finishes while the locator is still
 * active, the best fix so far, possibly null, goes to the listener and the locator is deactivated.
 */
package org.torvodor.locationservices;

import android.os.CountDownTimer;

class LocationTimeoutTimer extends CountDownTimer {
  final LocationConnectionCallbacks callbacks;

  LocationTimeoutTimer(LocationConnectionCallbacks callbacks, long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
      this.callbacks = callbacks;
  }

  @Override
  public void onTick(long l) {}

  @Override
  public void onFinish() {
    if (callbacks.locator.active) {
      callbacks.listener.onLocation(callbacks.locator.lastLocation);
      callbacks.locator.disconnect();
    }
  }
}
