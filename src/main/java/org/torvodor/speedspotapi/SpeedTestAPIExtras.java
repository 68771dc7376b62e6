package org.torvodor.speedspotapi;

import android.content.Context;

import java.util.List;

import org.torvodor.speedtest.HotelIds;
import org.torvodor.speedtest.IsRelevantForSpeedTesting;
import org.torvodor.speedtest.RegisterReceiversForBST;

/**
 * This class handles the extra functions of the torvodor APIs.
 * These functions can be used to:
 *  --> register and unregister the BST receivers
 *  --> set the hotel IDs if this feature is used in the app
 */
public class SpeedTestAPIExtras {

    /**
     * The answer arrives through this callback instead of a return value.
     */
    public interface OnShouldSpeedTestBePerformed {
        void onResult(boolean result);
    }

    /**
     * This functions checks if a speed test should be performed
     */
    public void shouldSpeedTestBePerformed(Context context, OnShouldSpeedTestBePerformed onShouldSpeedTestBePerformed) /** use {@link SpeedTestAPIExtras#setHotelIds} to set the hotel IDs */
    {
        IsRelevantForSpeedTesting isRelevantForSpeedTesting = new IsRelevantForSpeedTesting();
        // Passes null as the hotel ID list.
        isRelevantForSpeedTesting.isRelevantForSpeedTesting(context, null, onShouldSpeedTestBePerformed);
    }

    /**
     * Same check as the overload above, but with explicit hotel IDs.
     */
    public void shouldSpeedTestBePerformed(Context context, List<Integer> hotelIds, OnShouldSpeedTestBePerformed onShouldSpeedTestBePerformed)
    {
        IsRelevantForSpeedTesting isRelevantForSpeedTesting = new IsRelevantForSpeedTesting();
        isRelevantForSpeedTesting.isRelevantForSpeedTesting(context, hotelIds, onShouldSpeedTestBePerformed);
    }

    /**
     * this method can be used to provide information to the BST hotel test.
     */
    public void setHotelIds(Context context, List<Integer> hotelIds, Long validFrom, long validUntil)
    {
        HotelIds hotelSettings = new HotelIds();
        hotelSettings.setHotelIds(context, hotelIds, validFrom, validUntil);
    }

    public void registerBSTReceiver(Context context, boolean startDirectly)
    {
        RegisterReceiversForBST register = new RegisterReceiversForBST();
        // startDirectly is passed through unchanged.
        register.registerBSTReceiver(context, startDirectly);
    }

    public void unregisterBSTReceiver(Context context)
    {
        RegisterReceiversForBST register = new RegisterReceiversForBST();
        register.unregisterBSTReceiver(context);
    }
}
