/*
 * Formats epoch milliseconds or the current time into strings and parses strings back. Each call
 * builds a fresh SimpleDateFormat from the caller's pattern, so no formatter is shared between
 * calls or threads.
 */
package com.dorsavan.relation.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String getCurrentDateFormat(String template) {
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        SimpleDateFormat format = new SimpleDateFormat(template, Locale.getDefault());
        return format.format(date);
    }

    public static String millisToDateFormat(long millis, String template) {
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat(template, Locale.getDefault());
        return format.format(date);
    }

    public static long dateFormatToMillis(String date, String template) {
        long timeInMilliSeconds = 0;

        if(date != null) {
            // This parser takes the default locale implicitly. Null or unparseable input returns
            // 0, the same value the epoch itself would give.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(template);
            Date parsedDate;
            try {
                parsedDate = simpleDateFormat.parse(date);
            } catch (ParseException e){
                return 0;
            }
            timeInMilliSeconds = parsedDate.getTime();
        }

        return timeInMilliSeconds;
    }


    /**
     * Gives the same result as millisToDateFormat for the same arguments.
     */
    public static String getDateFromSpecificDate(long millis, String template) {
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat(template, Locale.getDefault());
        return format.format(date);
    }

    public static boolean checkDate(String date, String template)
    {
        boolean checkResult = true;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(template, Locale.getDefault());
        Date parsedDate = new Date();
        // Strict parsing rejects fields out of range, so a day 32 returns false instead of rolling
        // over into the next month.
        simpleDateFormat.setLenient(false);

        try {
            parsedDate = simpleDateFormat.parse(date);
        } catch (ParseException e){
            checkResult = false;
        }
        return checkResult;
    }
}
