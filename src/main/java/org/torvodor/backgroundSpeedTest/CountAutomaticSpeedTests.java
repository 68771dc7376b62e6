/*
 * Counts how many scheduled speed-test runs fall inside a time window, using the entries returned
 * by the alarm receiver's preference list. It also checks whether adding or editing one entry
 * would push any week past the weekly limit from the settings. newEntryExeedsMaximumCounts builds
 * a map for the candidate entry and, for each week, adds the candidate's runs from
 * countForRepeatingSpeedTest to the stored entries' runs from automaticSpeedTestsInPeriod. Entries
 * are plain maps, so every count depends on the keys Active, TestID, RepeatTest,
 * StartTimeInMillis, EndInMillis and RepetitionInMillis.
 */
package org.torvodor.backgroundSpeedTest;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CountAutomaticSpeedTests {
    RepeatingSpeedTestAlarmReciever repeatingSpeedTestAlarmReciever = new RepeatingSpeedTestAlarmReciever();

    /**
     * Sums the runs of every stored entry in the window. An entry whose TestID equals ignoreTestID
     * adds nothing, and a null ignoreTestID counts every entry.
     */
    public int automaticSpeedTestsInPeriod(Context context, long startTimeInMillis, long endTimeInMillis,
                                                Integer ignoreTestID) {
        int count = 0;
        ArrayList<HashMap<String, Object>> listOfRepeatingSpeedTests = repeatingSpeedTestAlarmReciever.getListOfRepeatingSpeedTestsInPrefs(context);
        for(HashMap<String, Object> element : listOfRepeatingSpeedTests) {
            count += countForRepeatingSpeedTest(context, startTimeInMillis, endTimeInMillis, element, ignoreTestID);
        }
        return count;
    }

    public Boolean newEntryExeedsMaximumCounts(Context context, long startTimeInMillis, long endTimeInMillis,
                                            boolean repeatTest, long newStartInMillis, long newEndInMillis, long newRepetitionInMillis,
                                            Integer ignoreTestID) {
        // The candidate uses the stored entries' key names so countForRepeatingSpeedTest reads it
        // like a saved entry; Active is true so it is never skipped.
        HashMap<String, Object> newAutomaticTest = new HashMap<>();
        newAutomaticTest.put("Active", true);
        newAutomaticTest.put("RepeatTest", repeatTest);
        newAutomaticTest.put("StartTimeInMillis", newStartInMillis);
        newAutomaticTest.put("EndInMillis", newEndInMillis);
        newAutomaticTest.put("RepetitionInMillis", newRepetitionInMillis);
        newAutomaticTest.put("TestID", ignoreTestID);

        Boolean newEntryExeedsMaximumCounts = false;


        BackgroundSpeedTestSettings backgroundSpeedTestSettings = new BackgroundSpeedTestSettings();
        long maximumCount = backgroundSpeedTestSettings.MaxTestsPerWeek(context);

        long weekInMillis = (long) 60 * 60 * 24 * 7 * 1000;
        // Whole weeks in the span plus one, so a partial last week is still checked: a 10-day span
        // gives 10/7 = 1, plus 1 = 2 weeks. A zero span still checks one week, and no more than 50
        // weeks are checked.
        long weeks = (((endTimeInMillis  - startTimeInMillis) / weekInMillis) + 1);
        if(weeks > 50) {
            weeks = 50;
        }
        Log.d("CountsAutomaticTest", "Weeks: " + weeks);

        for(int i = 0; i < weeks; i++) {

            // The candidate is counted with a null ignore ID, while any stored entry sharing the
            // candidate's ID is excluded, so that ID is counted only once.
            int newCount = countForRepeatingSpeedTest(context, startTimeInMillis + (i * weekInMillis), startTimeInMillis + ((i+1) * weekInMillis), newAutomaticTest, null);
            int oldCount = automaticSpeedTestsInPeriod(context, startTimeInMillis + (i * weekInMillis), startTimeInMillis + ((i+1) * weekInMillis), ignoreTestID);

            Log.d("CountsAutomaticTest", "Week: " + i + " NewCounts: " + newCount);
            Log.d("CountsAutomaticTest", "Week: " + i + " OldCounts: " + oldCount);
            Log.d("CountsAutomaticTest", "Week: " + i + " TotalCounts: " + (newCount+oldCount));

            // One week over the limit is enough to make the result true; the remaining weeks only
            // add log output.
            if (newCount + oldCount > maximumCount) {
                newEntryExeedsMaximumCounts = true;
            }
        }

        return newEntryExeedsMaximumCounts;
    }

    /**
     * Active and RepeatTest are unboxed, so an entry lacking either throws NullPointerException.
     * An entry without TestID gets -1.
     */
    private int countForRepeatingSpeedTest(Context context, long startTimeInMillis, long endTimeInMillis,
                                           HashMap<String, Object> repeatingSpeedTestElement, Integer ignoreTestID) {
        int count = 0;
        Boolean active = (Boolean) repeatingSpeedTestElement.get("Active");
        if (active) {
            int testID = -1;
            if(repeatingSpeedTestElement.get("TestID") != null) {
                testID = ((Number) repeatingSpeedTestElement.get("TestID")).intValue();
            }
            if(ignoreTestID == null || testID != ignoreTestID) {
                Boolean repeatTest = (Boolean) repeatingSpeedTestElement.get("RepeatTest");
                if (repeatTest) {
                    // convert duration to longs
                    Long startInMillis = ((Number) repeatingSpeedTestElement.get("StartTimeInMillis")).longValue();
                    Long endInMillis = ((Number) repeatingSpeedTestElement.get("EndInMillis")).longValue();
                    Long repetitionInMillis = ((Number) repeatingSpeedTestElement.get("RepetitionInMillis")).longValue();

                    // getting here if element has an overlap with our time AND is a repeating test
                    if (startInMillis <= endTimeInMillis && endInMillis >= startTimeInMillis) {
                        if (startInMillis >= startTimeInMillis) { // regular test starts within our period
                            if (endInMillis < endTimeInMillis) {                // regular test also ends within our period
                                // Start 0 h, end 10 h, repeat 3 h gives 10/3 = 3, plus 1 = 4 runs
                                // at 0, 3, 6 and 9 h. RepetitionInMillis must be positive, because
                                // zero throws ArithmeticException.
                                long extraCount = ((endInMillis - startInMillis) / repetitionInMillis) + 1;
                                if (extraCount > 0) {
                                    count += extraCount;
                                }

                            } else {                                           // regular test ends after our period
                                // Same count, but it is cut off at the window end; a run exactly
                                // at endTimeInMillis is included.
                                long extraCount = ((endTimeInMillis - startInMillis) / repetitionInMillis) + 1;
                                if (extraCount > 0) {
                                    count += extraCount;
                                }
                            }

                        } else if (startInMillis < startTimeInMillis) {            // regular test starts before our period

                            // first repetition after the start of our period
                            Long newStartTime = startInMillis +
                                    (((startTimeInMillis - startInMillis) / repetitionInMillis) + 1) * repetitionInMillis;

                            // With start 0 h, window start 7 h and repeat 3 h, newStartTime is 0 +
                            // (7/3 + 1) * 3 = 9 h. Runs are counted only when that time lies
                            // before both the entry end and the window end.
                            if (newStartTime < endInMillis && newStartTime < endTimeInMillis) {
                                if (endInMillis < endTimeInMillis) {            // regular test ends within our period

                                    long extraCount = ((endInMillis - newStartTime) / repetitionInMillis) + 1;
                                    if (extraCount > 0) {
                                        count += extraCount;
                                    }
                                } else {                                        // regular test ends after our period

                                    long extraCount = ((endTimeInMillis - newStartTime) / repetitionInMillis) + 1;
                                    if (extraCount > 0) {
                                        count += extraCount;
                                    }

                                }
                            }
                        }
                    }

                } else {

                    // A one-off entry counts once only when its start lies strictly inside the
                    // window; a start exactly on either bound counts zero.
                    Long startInMillis = ((Number) repeatingSpeedTestElement.get("StartTimeInMillis")).longValue();
                    if (startInMillis > startTimeInMillis && startInMillis < endTimeInMillis) {
                        count = count + 1;
                    }
                }
            }
        }
        return count;
    }

}
