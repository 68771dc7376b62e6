package org.torvodor.timing;

import java.util.Calendar;
import java.util.Locale;

public class GetTimes {

    /**
     * Function finding and returning next time for repetitive event
     *
     * @param startMillis time in millis of original time to test
     * @param interval repetition interval time in millis
     * @return next repetition after now if startMillis has already passed, startMillis otherwise
     *
     */
    public Long getNextExecutionInMillis(long startMillis,
                                                long interval) {
        // Example: start 1,000, interval 300, now 2,000 gives 1,000 + ((1,000 / 300) + 1) * 300 =
        // 2,200, always later than now. An interval of zero throws ArithmeticException.
        if (System.currentTimeMillis() > startMillis) {
            // startMillis already passed
            return startMillis +
                    (((Long.valueOf(System.currentTimeMillis()) - startMillis)
                            / interval) + 1) * interval;
        }
        // A start equal to or later than now is returned unchanged.
        return startMillis;
    }

    /**
     * Function finding and returning next time for event repeating every day
     */
    public Long getNextExecutionInMillisSameTime(
            Long millisOfDay) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, a fixed day length.
        return getNextExecutionInMillis(millisOfDay,
                24 * 60 * 60 * 1000);
    }

    /**
     * Function converting days, hours and minutes to milliseconds
     */
    public Long daysHoursMinutesToMillis(Long days,
                                         Long hours,
                                         Long minutes) {
        // A null argument throws NullPointerException on unboxing. Example: 1 day, 2 hours, 3
        // minutes gives 93,780,000 ms.
        return minutes * 60 * 1000
                + hours * 60 * 60 * 1000
                + days * 24 * 60 * 60  * 1000;

    }

    /**
     * Function converting for days in String format
     */
    public String dayString(Long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Calendar months start at 0, hence the + 1. Output is dd-MM-yyyy in the device time zone.
        return String.format(Locale.ENGLISH, "%02d-%02d-%d",
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR));
    }

    /**
     * Function converting for time in String format
     */
    public String timeString(Long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // 24-hour clock, e.g. "09:05".
        return String.format(Locale.ENGLISH, "%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

}
