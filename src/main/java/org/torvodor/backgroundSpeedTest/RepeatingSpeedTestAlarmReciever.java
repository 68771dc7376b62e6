/*
 * Schedules, reschedules, pauses and removes speed tests through AlarmManager, and keeps their
 * settings as a JSON list in the "RepeatingSpeedTests" SharedPreferences. SetRepeatingTest writes
 * both the alarm intent's extras and the stored entry. When the alarm fires, onReceive reads those
 * extras back, arms the next alarm under the same ID if the test repeats and has not reached its
 * end, and then starts SpeedTestService with the test's settings. A test's ID is both its TestID
 * in the stored list and the PendingIntent request code, and that shared value is how later
 * cancels reach the right alarm. Each write reloads and rewrites the whole list; saveRepeatingTest
 * also recomputes a HasActiveTests flag, which reactivateAllScheduledTests checks before
 * rebuilding alarms.
 */
package org.torvodor.backgroundSpeedTest;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.customlogs.SpeedTestAnalyticsEvents;
import org.torvodor.speedspotapi.R;
import org.torvodor.speedtest.SpeedTestService;
import org.torvodor.timing.GetTimes;

/**
 * Acts both as the receiver for the alarm broadcasts and as the holder of the scheduling and
 * storage methods; apart from the analytics handle it keeps no state of its own.
 */
public class RepeatingSpeedTestAlarmReciever extends BroadcastReceiver {

    /**
     * Shared singleton, used here only to log the start event of a test's first run.
     */
    final SpeedTestAnalyticsEvents analytics = SpeedTestAnalyticsEvents.INSTANCE;

    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, android.content.Intent intent) {

        // Both times share the same start anchor. A missing RepetitionInMillis falls back to
        // 2592000000 ms, which is 30 * 24 * 3600 * 1000, or 30 days; a missing IntervallMillis to
        // the repetition.
        Long nextRunTimeIfPreset = new GetTimes().getNextExecutionInMillis(intent.getLongExtra("StartTimeInMillis", System.currentTimeMillis()), intent.getLongExtra("RepetitionInMillis", 2592000000L));
        Long nextRunTimeByIntervall = new GetTimes().getNextExecutionInMillis(intent.getLongExtra("StartTimeInMillis", System.currentTimeMillis()), intent.getLongExtra("IntervallMillis", intent.getLongExtra("RepetitionInMillis", 2592000000L)));

        Long nextRunTimeInMillis = nextRunTimeIfPreset;

        // always take the earlier of both execution times
        if (nextRunTimeIfPreset > nextRunTimeByIntervall) {
            nextRunTimeInMillis = nextRunTimeByIntervall;
        }
        // A non-repeating alarm, or one whose next run is not before EndInMillis, is paused
        // instead of re-armed, which cancels its alarm and stores Active=false. A missing
        // EndInMillis reads as 0 here, so an intent without it is never re-armed; SetRepeatingTest
        // always supplies one.
        if (intent.getBooleanExtra("Repeating", false)) {
            if(nextRunTimeInMillis < intent.getLongExtra("EndInMillis", 0)) {

                // Without an ID there is no request code to arm under, so nothing is scheduled,
                // but the service below still starts.
                if (intent.getIntExtra("ID", -1) != -1) {

                    AlarmManager SpeedTestAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    Intent SpeedTestAlarm_intent = new Intent(context, RepeatingSpeedTestAlarmReciever.class);
                    // Copies every extra, including the unchanged StartTimeInMillis, so the next
                    // run is computed from the same anchor and settings as this one.
                    SpeedTestAlarm_intent.putExtras(intent.getExtras());

                    // FLAG_CANCEL_CURRENT drops any PendingIntent already held for this ID, and
                    // the alarm is set with the new one carrying the copied extras.
                    PendingIntent pendingSpeedTest_intent = PendingIntent.getBroadcast(context, intent.getIntExtra("ID", -1), SpeedTestAlarm_intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    Boolean exactTiming = intent.getBooleanExtra("ExactTiming", false);

                    // setExact exists only from KitKat on, where plain set may be deferred or
                    // batched by the system, so exact timing is requested only when the
                    // ExactTiming extra is true; before KitKat, set fires at the given time.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        if (exactTiming != null && exactTiming) {
                            SpeedTestAlarmManager.setExact(AlarmManager.RTC_WAKEUP, nextRunTimeInMillis, pendingSpeedTest_intent);
                        } else {
                            SpeedTestAlarmManager.set(AlarmManager.RTC_WAKEUP, nextRunTimeInMillis, pendingSpeedTest_intent);
                        }
                    } else {
                        SpeedTestAlarmManager.set(AlarmManager.RTC_WAKEUP, nextRunTimeInMillis, pendingSpeedTest_intent);
                    }
                }
            } else {
                if (intent.getIntExtra("ID", -1) != -1) {
                    PauseRepeatingTest(context,intent.getIntExtra("ID", -1));
                }
            }
        } else if (intent.getIntExtra("ID", -1) != -1) {
            PauseRepeatingTest(context,intent.getIntExtra("ID", -1));
        }

        // RunNumber defaults to 0, so an alarm whose intent carries no RunNumber counts as a first
        // run and logs the event; the WaitIfBusy default of true matches the one forwarded to the
        // service.
        if (intent.getIntExtra("RunNumber", 0) == 0) {
            analytics.createEvent(context, R.string.AnalyticsCategorySpeedtest, "SpeedTestAlarm-Start", "Type:" + intent.getStringExtra("TestType") + "_Wait:" + intent.getBooleanExtra("WaitIfBusy", true));
        }

        // Forwards the settings one by one. The service gets the current time as StartTime, not
        // the schedule anchor, and gets an EndInMillis default of Long.MAX_VALUE instead of the 0
        // used above.
        Intent service_intent = new Intent(context, SpeedTestService.class);
        service_intent.putExtra("TestType",intent.getStringExtra("TestType"));
        service_intent.putExtra("SSID",intent.getStringExtra("SSID"));
        service_intent.putExtra("ConnectionType",intent.getStringExtra("ConnectionType"));
        service_intent.putExtra("ID",intent.getIntExtra("ID", -1));
        service_intent.putExtra("WaitIfBusy", intent.getBooleanExtra("WaitIfBusy", true));
        service_intent.putExtra("Repeating", intent.getBooleanExtra("Repeating", false));
        service_intent.putExtra("EndInMillis", intent.getLongExtra("EndInMillis", Long.MAX_VALUE));
        service_intent.putExtra("RunNumber", intent.getIntExtra("RunNumber", 0));
        service_intent.putExtra("StartTime", System.currentTimeMillis());

        context.startService(service_intent);

        // Tells in-app listeners to reload the schedule, since this run may have re-armed or
        // paused the test.
        broadcastTestUpdate(context);
    }

    //if repeatTest == true, a repeat every 30 days is assumed if not otherwise defined
    @SuppressLint("NewApi")
    public void SetRepeatingTest(Context context, String SSID, Long triggerAtMillis, Long RepetitionInMillis, Long endInMillis, Integer currentID, Boolean active, Boolean repeatTest, Boolean waitIfBusy, String testType,String connectionType, Boolean exactTiming) {

        if(testType == null) {
            testType = "RepeatingSpeedTest";
        }

        Integer ID;
        if (currentID != null && currentID != -1) {
            ID = currentID;
        } else {
            ID = getFirstFreeIDInPrefs(context);
        }

        // An active test gets its alarm; the first run fires at triggerAtMillis, and onReceive
        // computes the later runs from the extras written here.
        if (active) {
            AlarmManager SpeedTestAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent SpeedTestAlarm_intent = new Intent(context, RepeatingSpeedTestAlarmReciever.class);

            SpeedTestAlarm_intent.putExtra("SSID", SSID);
            SpeedTestAlarm_intent.putExtra("ID", ID);
            SpeedTestAlarm_intent.putExtra("WaitIfBusy", waitIfBusy);
            SpeedTestAlarm_intent.putExtra("TestType", testType);
            SpeedTestAlarm_intent.putExtra("ConnectionType", connectionType);
            SpeedTestAlarm_intent.putExtra("StartTimeInMillis", triggerAtMillis);
            SpeedTestAlarm_intent.putExtra("ExactTiming", exactTiming);

            if (endInMillis == null) {
                SpeedTestAlarm_intent.putExtra("EndInMillis", Long.MAX_VALUE);
            } else {
                SpeedTestAlarm_intent.putExtra("EndInMillis", endInMillis);
            }

            // RepetitionInMillis is put only for a repeating test with a non-null value. Without
            // it, onReceive falls back to its default, while the stored entry still keeps the
            // value passed in.
            SpeedTestAlarm_intent.putExtra("Repeating", repeatTest);
            if (repeatTest != null && repeatTest) {
                if (RepetitionInMillis != null) {
                    SpeedTestAlarm_intent.putExtra("RepetitionInMillis", RepetitionInMillis);
                }
            }

            // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this ID and replaces its
            // extras, so an alarm already set under the ID picks up the new settings, and the set
            // call below replaces its time.
            PendingIntent pendingSpeedTest_intent = PendingIntent.getBroadcast(context, ID, SpeedTestAlarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                if (exactTiming != null && exactTiming) {
                    // A SecurityException from setting the alarm is printed and otherwise ignored,
                    // so the settings are still saved and broadcast below.
                    try {
                        SpeedTestAlarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingSpeedTest_intent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        SpeedTestAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingSpeedTest_intent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    SpeedTestAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingSpeedTest_intent);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // An inactive test is cancelled and marked Active=false; the save below then merges in
            // the other values passed here.
            PauseRepeatingTest(context, ID);
        }
        saveRepeatingTest(context, ID, SSID, active, repeatTest, waitIfBusy, triggerAtMillis, RepetitionInMillis, endInMillis, testType, connectionType, exactTiming);

        broadcastTestUpdate(context);
    }

    public void setBackgroundTestReminder(Context context, Long triggerAtMillis, Boolean waitIfBusy) {
        // One-shot reminder on the fixed ID 9999: no repeat, no SSID, connection type "WiFi" and
        // inexact timing. Because SSID is null, saveRepeatingTest can create its entry only
        // through the connectionType branch.
        SetRepeatingTest(context, null, triggerAtMillis, Long.MAX_VALUE, null, 9999, true, false, waitIfBusy, "BackgroundSpeedTest", "WiFi", false);
    }

    /**
     * Cancels the alarm for TestID and marks the stored entry inactive while keeping its other
     * fields. Android ignores extras when it matches PendingIntents, so a bare intent for this
     * receiver with the same request code reaches the alarm that was set with full extras. For an
     * ID not in the list nothing new is stored, because SSID and connectionType are both null.
     */
    public void PauseRepeatingTest(Context context, Integer TestID) {
        Intent intent = new Intent(context, RepeatingSpeedTestAlarmReciever.class);
        PendingIntent pendingSpeedTest_intent = PendingIntent.getBroadcast(context, TestID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager SpeedTestAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SpeedTestAlarmManager.cancel(pendingSpeedTest_intent);
        saveRepeatingTest(context, TestID, null, false, null, null, null, null, null, null, null, null);
    }

    /**
     * Removes the test and always sends the update broadcast.
     */
    public void RemoveRepeatingTest(Context context, Integer TestID) {
        RemoveRepeatingTest(context, TestID, true);
    }

    /**
     * Cancels the alarm the same way PauseRepeatingTest does, but deletes the stored entry instead
     * of marking it inactive; passing updateBroadcast false lets batch callers skip the broadcast
     * for each test.
     */
    public void RemoveRepeatingTest(Context context, Integer TestID, boolean updateBroadcast) {
        Intent intent = new Intent(context, RepeatingSpeedTestAlarmReciever.class);
        PendingIntent pendingSpeedTest_intent = PendingIntent.getBroadcast(context, TestID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager SpeedTestAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SpeedTestAlarmManager.cancel(pendingSpeedTest_intent);
        removeRepeatingTestFromPrefs(context, TestID);

        if(updateBroadcast) {
            broadcastTestUpdate(context);
        }
    }

    /**
     * Loads the list once and removes each entry that has a TestID. Each removal rewrites the
     * stored list and broadcasts, but the loop walks its own parsed copy, so those writes do not
     * disturb it. With excludeBackgroundTests true, entries whose TestType equals
     * "BackgroundSpeedTest", ignoring case, are kept.
     */
    public void RemoveAllRepeatingTest(Context context, Boolean excludeBackgroundTests) {

        ArrayList<HashMap<String, Object>> listOfRepeatingSpeedTests = getListOfRepeatingSpeedTestsInPrefs(context);

        for (HashMap<String, Object> testHashMap : listOfRepeatingSpeedTests) {
            if (testHashMap.get("TestID") != null) {
                if(excludeBackgroundTests) {
                    if (!(testHashMap.get("TestType") != null && ((String) testHashMap.get("TestType")).equalsIgnoreCase("BackgroundSpeedTest"))) {
                        RemoveRepeatingTest(context, (Integer) testHashMap.get("TestID"));
                    }
                } else {
                    RemoveRepeatingTest(context, (Integer) testHashMap.get("TestID"));
                }
            }
        }
    }

    /**
     * Removes the fixed IDs 9999 and 10000 without broadcasting; for an ID that is not stored,
     * only its alarm is cancelled.
     */
    public void RemoveAllBackgroundTestsAndWaitIfBusy(Context context) {
        RemoveRepeatingTest(context, 9999, false);
        RemoveRepeatingTest(context, 10000, false);
    }

    /**
     * Returns a new list parsed from the stored JSON on each call, or an empty list when nothing
     * is stored, so callers can change it without affecting other callers.
     */
    public ArrayList<HashMap<String, Object>> getListOfRepeatingSpeedTestsInPrefs(Context context) {

        String jsonArrayOfTests = context.getSharedPreferences("RepeatingSpeedTests", Context.MODE_PRIVATE).getString("ListOfRepeatingSpeedTests", null);
        ArrayList<HashMap<String, Object>> ListOfRepeatingSpeedTests = new ArrayList<>();
        Gson gson = new Gson();

        if (jsonArrayOfTests != null) {
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType();

            ListOfRepeatingSpeedTests = gson.fromJson(jsonArrayOfTests, type);
        }

        //fix data types
        for(HashMap<String, Object> testHashMap: ListOfRepeatingSpeedTests) {
            // Gson reads numbers inside Object maps as Double, so these keys are turned back into
            // Integer and Long; the (Integer) casts and the TestID.equals(ID) checks elsewhere
            // rely on this. An entry without EndInMillis is treated as never ending.
            testHashMap.put("TestID", ((Number) testHashMap.get("TestID")).intValue());
            testHashMap.put("StartTimeInMillis", ((Number) testHashMap.get("StartTimeInMillis")).longValue());
            testHashMap.put("RepetitionInMillis", ((Number) testHashMap.get("RepetitionInMillis")).longValue());
            if(testHashMap.get("EndInMillis") != null) {
                testHashMap.put("EndInMillis", ((Number) testHashMap.get("EndInMillis")).longValue());
            } else {
                testHashMap.put("EndInMillis", Long.MAX_VALUE);
            }
        }

        return ListOfRepeatingSpeedTests;
    }

    /**
     * Filters the full list by SSID, ignoring case. A null SSID returns an empty list, and stored
     * entries with no SSID never match.
     */
    public ArrayList<HashMap<String, Object>> getListOfRepeatingSpeedTestsInPrefsWithSSID(Context context, String SSID) {
        ArrayList<HashMap<String, Object>> listOfAllRepeatingSpeedTests = getListOfRepeatingSpeedTestsInPrefs(context);
        ArrayList<HashMap<String, Object>> listOfRepeatingSpeedTestsByNetwork = new ArrayList<>();

        //filter networks into the list:
        for(HashMap<String, Object> testHashMap : listOfAllRepeatingSpeedTests) {
            if(SSID != null && SSID.equalsIgnoreCase((String) testHashMap.get("SSID"))) {
                listOfRepeatingSpeedTestsByNetwork.add(testHashMap);
            }
        }

        return listOfRepeatingSpeedTestsByNetwork;
    }

    //Also used to pause a test by passing active = false.
    private void saveRepeatingTest(Context context, Integer ID, String SSID, Boolean active, Boolean repeatTest, Boolean waitIfBusy, Long StartTimeInMillis, Long RepetitionInMillis, Long endInMillis, String testType, String connectionType, Boolean exactTiming) {

        // Only the first entry whose TestID equals ID is updated; the TestID must already be an
        // Integer for equals to match the boxed ID.
        Boolean foundTest = false;
        ArrayList<HashMap<String, Object>> listOfRepeatingSpeedTestsInPrefs = getListOfRepeatingSpeedTestsInPrefs(context);

        //search for ID if existing:
        for (HashMap<String, Object> testHashMap : listOfRepeatingSpeedTestsInPrefs) {
            if (foundTest == false && testHashMap.get("TestID") != null && testHashMap.get("TestID").equals(ID)) {
                foundTest = true;

                // Builds a merged entry: each non-null argument replaces the stored value and each
                // null keeps it, so PauseRepeatingTest can pass just ID and active=false.
                // Replacing the element with set does not change the list's size, so the for-each
                // can continue.
                HashMap<String, Object> newTestHashMap = new HashMap<>();
                if (SSID != null) {
                    newTestHashMap.put("SSID", SSID);
                } else {
                    newTestHashMap.put("SSID", testHashMap.get("SSID"));
                }
                if (ID != null) {
                    newTestHashMap.put("TestID", ID);
                } else {
                    newTestHashMap.put("TestID", testHashMap.get("TestID"));
                }
                if (active != null) {
                    newTestHashMap.put("Active", active);
                } else {
                    newTestHashMap.put("Active", testHashMap.get("Active"));
                }
                if (repeatTest != null) {
                    newTestHashMap.put("RepeatTest", repeatTest);
                } else {
                    newTestHashMap.put("RepeatTest", testHashMap.get("RepeatTest"));
                }
                if (waitIfBusy != null) {
                    newTestHashMap.put("WaitIfBusy", waitIfBusy);
                } else {
                    newTestHashMap.put("WaitIfBusy", testHashMap.get("WaitIfBusy"));
                }
                if (StartTimeInMillis != null) {
                    newTestHashMap.put("StartTimeInMillis", StartTimeInMillis);
                } else {
                    newTestHashMap.put("StartTimeInMillis", testHashMap.get("StartTimeInMillis"));
                }
                if (RepetitionInMillis != null) {
                    newTestHashMap.put("RepetitionInMillis", RepetitionInMillis);
                } else {
                    newTestHashMap.put("RepetitionInMillis", testHashMap.get("RepetitionInMillis"));
                }
                if (testType != null) {
                    newTestHashMap.put("TestType", testType);
                } else {
                    newTestHashMap.put("TestType", testHashMap.get("TestType"));
                }
                if (connectionType != null) {
                    newTestHashMap.put("ConnectionType", connectionType);
                } else {
                    newTestHashMap.put("ConnectionType", testHashMap.get("ConnectionType"));
                }
                if (endInMillis != null) {
                    newTestHashMap.put("EndInMillis", endInMillis);
                } else {
                    newTestHashMap.put("EndInMillis", testHashMap.get("EndInMillis"));
                }
                if (exactTiming != null) {
                    newTestHashMap.put("ExactTiming", exactTiming);
                } else {
                    newTestHashMap.put("ExactTiming", testHashMap.get("ExactTiming"));
                }
                //only update current ID
                listOfRepeatingSpeedTestsInPrefs.set(listOfRepeatingSpeedTestsInPrefs.indexOf(testHashMap), newTestHashMap);
            }
        }

        //if no existing ID found create a new SpeedTest
        if (foundTest == false) {
            HashMap<String, Object> newTestHashMap = new HashMap<>();

            // A new entry needs an ID, an active flag, and either an SSID or a connection type;
            // otherwise nothing is added, though the flag and the list are still written below.
            if (SSID != null && ID != null && active != null) {
                newTestHashMap.put("SSID", SSID);
                newTestHashMap.put("TestID", ID);
                newTestHashMap.put("Active", active);
                newTestHashMap.put("RepeatTest", repeatTest);
                newTestHashMap.put("WaitIfBusy", waitIfBusy);
                newTestHashMap.put("StartTimeInMillis", StartTimeInMillis);
                newTestHashMap.put("RepetitionInMillis", RepetitionInMillis);
                newTestHashMap.put("TestType", testType);
                newTestHashMap.put("ConnectionType", connectionType);
                newTestHashMap.put("EndInMillis", endInMillis);
                newTestHashMap.put("ExactTiming", exactTiming);
                listOfRepeatingSpeedTestsInPrefs.add(newTestHashMap);
            } else if (connectionType != null && ID != null && active != null) {
                newTestHashMap.put("SSID", SSID);
                newTestHashMap.put("TestID", ID);
                newTestHashMap.put("Active", active);
                newTestHashMap.put("RepeatTest", repeatTest);
                newTestHashMap.put("WaitIfBusy", waitIfBusy);
                newTestHashMap.put("StartTimeInMillis", StartTimeInMillis);
                newTestHashMap.put("RepetitionInMillis", RepetitionInMillis);
                newTestHashMap.put("TestType", testType);
                newTestHashMap.put("ConnectionType", connectionType);
                newTestHashMap.put("EndInMillis", endInMillis);
                newTestHashMap.put("ExactTiming", exactTiming);
                listOfRepeatingSpeedTestsInPrefs.add(newTestHashMap);
            }
        }

        // remember whether any test is still active:
        if (listOfRepeatingSpeedTestsInPrefs == null) {
            setHasActiveTests(context, false);
        } else if (listOfRepeatingSpeedTestsInPrefs.size() == 0) {
            setHasActiveTests(context, false);
        } else {
            // HasActiveTests becomes true when at least one entry has Active true, and false for
            // an empty list; the flag is written before the list itself.
            Boolean foundActiveTest = false;
            for (HashMap<String, Object> testHashMap : listOfRepeatingSpeedTestsInPrefs) {
                if (testHashMap != null && testHashMap.get("Active") != null) {
                    if ((boolean) testHashMap.get("Active") == true) {
                        foundActiveTest = true;
                    }
                }
            }
            if (foundActiveTest) {
                setHasActiveTests(context, true);
            } else {
                setHasActiveTests(context, false);
            }
        }
        try {
            // And now save the edited List back into the Shared Prefs:
            Gson gson = new Gson();
            String saveArrayOfRepeatingSpeedTests = gson.toJson(listOfRepeatingSpeedTestsInPrefs);
            context.getSharedPreferences("RepeatingSpeedTests", Context.MODE_PRIVATE).edit().putString("ListOfRepeatingSpeedTests", saveArrayOfRepeatingSpeedTests).apply();

        } catch(OutOfMemoryError e) {
            // prevent crash
            e.printStackTrace();
        }
    }

    /**
     * Deletes the first entry whose TestID equals ID and rewrites the list; when no entry matches,
     * it returns without writing. remove(Object) compares HashMaps by content, so it removes the
     * first map equal to the one found.
     */
    private void removeRepeatingTestFromPrefs(Context context, Integer ID) {

        Boolean foundTest = false;
        HashMap<String,Object> testToRemove = new HashMap<>();
        ArrayList<HashMap<String, Object>> listOfRepeatingSpeedTestsInPrefs = getListOfRepeatingSpeedTestsInPrefs(context);

        //search for ID if existing:
        for (HashMap<String, Object> testHashMap : listOfRepeatingSpeedTestsInPrefs) {
            if (foundTest == false && testHashMap.get("TestID") != null && testHashMap.get("TestID").equals(ID)) {
                foundTest = true;
                testToRemove = testHashMap;
            }
        }

        if(foundTest) {
            listOfRepeatingSpeedTestsInPrefs.remove(testToRemove);
        } else {
            return;
        }

        // And now save the edited List back into the Shared Prefs:
        Gson gson = new Gson();
        String saveArrayOfRepeatingSpeedTests = gson.toJson(listOfRepeatingSpeedTestsInPrefs);
        context.getSharedPreferences("RepeatingSpeedTests", Context.MODE_PRIVATE).edit().putString("ListOfRepeatingSpeedTests",saveArrayOfRepeatingSpeedTests).apply();
    }

    /**
     * Returns the smallest non-negative ID that no stored entry uses, jumping from 9998 to 10001
     * so that 9999 and 10000 are never handed out; an empty list gives 0. Each pass over the IDs
     * advances the candidate whenever it equals an ID, and the search stops after a pass with no
     * match. Example: for IDs [1, 0, 2], pass one moves 0 to 1, pass two moves 1 to 2 and then to
     * 3, and pass three finds no 3 and returns 3.
     */
    public int getFirstFreeIDInPrefs(Context context) {

        int firstFreeID = 0;
        //always exclude 9999 and 10000
        Boolean freeIDFound = false;
        ArrayList<HashMap<String, Object>> listOfRepeatingSpeedTestsInPrefs = getListOfRepeatingSpeedTestsInPrefs(context);
        ArrayList<Integer> listOfIDsInPrefs = new ArrayList<>();

        if (listOfRepeatingSpeedTestsInPrefs != null) {
            for (HashMap<String, Object> testHashMap : listOfRepeatingSpeedTestsInPrefs) {
                if (testHashMap.get("TestID") != null) {
                    // The cast works because getListOfRepeatingSpeedTestsInPrefs has already
                    // turned each TestID into an Integer.
                    listOfIDsInPrefs.add((Integer) testHashMap.get("TestID"));
                }
            }
        }

        //search through the list of all IDs and find first free one
        if (listOfIDsInPrefs != null && listOfIDsInPrefs.size() > 0) {
            //without recursion:
            while (freeIDFound == false) {
                freeIDFound = true;
                for (Integer ID : listOfIDsInPrefs) {
                    //this ID is taken, so increase tested number
                    if (ID == firstFreeID) {
                        freeIDFound = false;
                        firstFreeID = firstFreeID + 1;
                        //exclude 9999
                        if(firstFreeID == 9999) {
                            firstFreeID = 10001;
                        }
                    }
                }
            }
        }

        return firstFreeID;
    }

    /**
     * Sent only within this process to receivers registered for "RegularSpeedTestUpdate"; it
     * carries no extras, so listeners must reload the list themselves.
     */
    private void broadcastTestUpdate(Context context) {
        Intent intent = new Intent("RegularSpeedTestUpdate");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reads the flag written by saveRepeatingTest; a flag that was never written, or a null
     * context, gives false.
     */
    private boolean hasActiveTests(Context context) {
        if(context != null) {
            return context.getSharedPreferences("RepeatingSpeedTests", Context.MODE_PRIVATE).getBoolean("HasActiveTests", false);
        } else {
            return false;
        }
    }

    private void setHasActiveTests(Context context, Boolean hasActiveTests) {
        if(context != null) {
            context.getSharedPreferences("RepeatingSpeedTests", Context.MODE_PRIVATE).edit().putBoolean("HasActiveTests", hasActiveTests).apply();
        }
    }

    // reschedules all active repeating tests from the stored list
    public void reactivateAllScheduledTests(Context context) {
        // Rebuilds alarms from the stored list and skips all work when the flag says nothing is
        // active. Only entries with both Active and RepeatTest true are considered, so a one-shot
        // entry such as the 9999 reminder is not re-armed here.
        if (context == null || !hasActiveTests(context)) {
            return;
        }

        ArrayList<HashMap<String, Object>> listOfRepeatingSpeedTests = getListOfRepeatingSpeedTestsInPrefs(context);

        for(HashMap<String, Object> testHashmap : listOfRepeatingSpeedTests) {
            if(testHashmap.get("Active") != null && (Boolean) testHashmap.get("Active")) {
                if (testHashmap.get("RepeatTest") != null && (Boolean) testHashmap.get("RepeatTest")) {
                    Long nextRunTime;
                    Long RepetitionInMillis = 2592000000L;
                    // Without a stored start or repetition, the next run is computed from now with
                    // the default repetition, and that default is then written as the
                    // RepetitionInMillis extra.
                    if (testHashmap.get("StartTimeInMillis") != null && testHashmap.get("RepetitionInMillis") != null) {
                        nextRunTime = new GetTimes().getNextExecutionInMillis(((Number) testHashmap.get("StartTimeInMillis")).longValue(), ((Number) testHashmap.get("RepetitionInMillis")).longValue());
                        RepetitionInMillis = ((Number) testHashmap.get("RepetitionInMillis")).longValue();
                    } else {
                        nextRunTime = new GetTimes().getNextExecutionInMillis(System.currentTimeMillis(), 2592000000L);
                    }
                    // EndInMillis is never null after loading, so this check rests on the time
                    // comparison; a next run at or past the end pauses the entry instead.
                    if(testHashmap.get("EndInMillis") != null && nextRunTime < ((Number) testHashmap.get("EndInMillis")).longValue()) {
                        if (testHashmap.get("TestID") != null) {
                            AlarmManager SpeedTestAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                            Intent SpeedTestAlarm_intent = new Intent(context, RepeatingSpeedTestAlarmReciever.class);
                            SpeedTestAlarm_intent.putExtra("SSID", (String) testHashmap.get("SSID"));
                            SpeedTestAlarm_intent.putExtra("ID", (int) ((Number) testHashmap.get("TestID")).intValue());
                            SpeedTestAlarm_intent.putExtra("WaitIfBusy", (Boolean) testHashmap.get("WaitIfBusy"));
                            SpeedTestAlarm_intent.putExtra("TestType", (String) testHashmap.get("TestType"));
                            SpeedTestAlarm_intent.putExtra("ConnectionType", (String) testHashmap.get("ConnectionType"));
                            // Unlike SetRepeatingTest, which writes the stored start, this writes
                            // the computed next run as the anchor, so onReceive computes the
                            // following runs from that time.
                            SpeedTestAlarm_intent.putExtra("StartTimeInMillis", nextRunTime);
                            boolean exactTiming = false;
                            if (testHashmap.get("ExactTiming") != null) {
                                exactTiming = (Boolean) testHashmap.get("ExactTiming");
                            }
                            SpeedTestAlarm_intent.putExtra("ExactTiming", exactTiming);
                            SpeedTestAlarm_intent.putExtra("EndInMillis", (long) ((Number) testHashmap.get("EndInMillis")).longValue());
                            SpeedTestAlarm_intent.putExtra("Repeating", true);
                            SpeedTestAlarm_intent.putExtra("RepetitionInMillis", RepetitionInMillis);

                            // FLAG_CANCEL_CURRENT replaces any PendingIntent already held for this
                            // ID, so the alarm carries the new extras.
                            PendingIntent pendingSpeedTest_intent = PendingIntent.getBroadcast(context, (int) ((Number) testHashmap.get("TestID")).intValue(), SpeedTestAlarm_intent, PendingIntent.FLAG_CANCEL_CURRENT);

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                if (exactTiming) {
                                    SpeedTestAlarmManager.setExact(AlarmManager.RTC_WAKEUP, nextRunTime, pendingSpeedTest_intent);
                                } else {
                                    SpeedTestAlarmManager.set(AlarmManager.RTC_WAKEUP, nextRunTime, pendingSpeedTest_intent);
                                }
                            } else {
                                SpeedTestAlarmManager.set(AlarmManager.RTC_WAKEUP, nextRunTime, pendingSpeedTest_intent);
                            }
                        }
                    } else {
                        if (testHashmap.get("TestID") != null) {
                            PauseRepeatingTest(context, ((Number) testHashmap.get("TestID")).intValue());
                        }
                    }
                }
            }
        }
    }
}
