/*
 * Maps a connection type name, ignoring case, to its localized label from string resources, so
 * "wifi" yields the R.string.WiFi text. Unknown names return null, and a null connectionType
 * throws at the first equalsIgnoreCase.
 */
package org.torvodor.general;

import android.content.Context;

import org.torvodor.speedspotlibrary.R;

public class StringReplacements {

    public String connectionTypeReplacements(Context context, String connectionType){
        if(connectionType.equalsIgnoreCase("WiFi")){
            return context.getResources().getString(R.string.WiFi);
        }else if(connectionType.equalsIgnoreCase("Cellular")){
            return context.getResources().getString(R.string.Cellular);
        }else if(connectionType.equalsIgnoreCase("Ethernet")){
            return context.getResources().getString(R.string.Ethernet);
        }

        return null;
    }

}
