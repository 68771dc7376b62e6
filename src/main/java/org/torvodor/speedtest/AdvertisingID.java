/*
 * Background task whose result, when non-null, is saved as AdvertisingID in the "Infos"
 * preferences file.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.os.AsyncTask;

public class AdvertisingID extends AsyncTask<Context, String, String> {

    /**
     * Stays null unless set from outside; a null context skips the write.
     */
    Context context;

    @Override
    protected String doInBackground(Context... params) {
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if(context != null && result != null)
            context.getSharedPreferences("Infos", Context.MODE_PRIVATE).edit().putString("AdvertisingID", result).apply();
    }

}
