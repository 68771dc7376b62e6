/*
 * Holds one eagerly created shared instance with a history list, null until set, and the last
 * selected tab index.
 */
package org.torvodor.history;

import java.util.ArrayList;
import java.util.HashMap;

public class HistorySingleton {

    public static final HistorySingleton INSTANCE = new HistorySingleton();
    public ArrayList<HashMap<String, Object>> historyHashmapArray=null;
    public int lastSelectedTab  = 0;

    private HistorySingleton(){
    }

}
