/*
 * Static helpers for epoch-millisecond timestamps. They compute fixed-length "months" back from
 * the current time, truncate a timestamp to local midnight, format timestamps as display text, and
 * parse zone-offset date strings. DataBaseHandler uses GetCurrentUnixTimeStamp and
 * TimeStampOnlyDate to decide whether the latest snapshot is from today.
 */
package com.ixtanix.picstatistics.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    /**
     * Pattern for date-times with a numeric zone offset such as +0100; RFC822DateToMilli parses
     * with it.
     */
    private static SimpleDateFormat simpleDateFormatRFC822 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    /**
     * Milliseconds since the epoch; DataBaseHandler stores these values as its snapshot
     * timestamps.
     */
    public static Long GetCurrentUnixTimeStamp(){
        return System.currentTimeMillis();
    }

    /**
     * Each "month" is 30 days, keeping the current time of day: numberMonths 2 moves the time back
     * 60 days.
     */
    public static Long GetMonthAgoUnixTimeStamp(int numberMonths){

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(DateHelper.GetCurrentUnixTimeStamp());

        cal.add(Calendar.DATE,numberMonths * -30);

        return cal.getTimeInMillis();
    }

    /**
     * Uses 31 days per month instead of 30, so numberMonths 1 moves the time back 31 days.
     */
    public static Long GetMonthAgoUnixTimeStampSubstractOneDay(int numberMonths){

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(DateHelper.GetCurrentUnixTimeStamp());

        cal.add(Calendar.DATE, numberMonths * -31);

        return cal.getTimeInMillis();
    }

    public static boolean IsThisLastMonth(Long timestamp){

        boolean result = false;

        Long current = DateHelper.GetCurrentUnixTimeStamp();

        // True only for the window (now minus 30 days, now]; future timestamps fall outside it.
        if (timestamp > GetMonthAgoUnixTimeStamp(1) && timestamp <= current){
            result = true;
        }

        return result;
    }

    public static String ConvertToDateText(Long unixTimeStamp){

        // Formats with the default locale and time zone.
        DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

        return df.format(new Date(unixTimeStamp));
    }

    public static String ConvertToDateTextOnlyDate(Long unixTimeStamp){

        DateFormat df = new SimpleDateFormat("d MMM yyyy");

        return df.format(new Date(unixTimeStamp));
    }

    public static String ConvertToDateTextOnlyDayMonth(Long unixTimeStamp){

        DateFormat df = new SimpleDateFormat("dd-MMM");

        return df.format(new Date(unixTimeStamp));
    }

    /**
     * Truncates to midnight of the same day in the default time zone, so any two timestamps on one
     * local day map to the same value.
     */
    public static Long TimeStampOnlyDate(Long unixTimeStamp){

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(unixTimeStamp);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Returns 1 for the last 30 days, 2 for the 30 days before that, 3 for the 30 days before
     * those, and -1 for anything older or in the future. Each bound reads the clock again, so the
     * bounds can differ by a few milliseconds between checks.
     */
    public static Integer GetMonthNumber(Long timestamp){

        Integer result = -1;

        Long current = DateHelper.GetCurrentUnixTimeStamp();

        if (timestamp > GetMonthAgoUnixTimeStamp(1) && timestamp <= current){
            result= 1;

        }
        else if (timestamp > GetMonthAgoUnixTimeStamp(2) && timestamp <= GetMonthAgoUnixTimeStamp(1)){
            result= 2;
        }
        else if (timestamp > GetMonthAgoUnixTimeStamp(3) && timestamp <= GetMonthAgoUnixTimeStamp(2)){
            result= 3;
        }

        return result;

    }

    public static long RFC822DateToMilli(String dateString){

        // Returns 0 when the string does not match the pattern, which is indistinguishable from
        // the epoch itself.
        long result = 0;

        try{
            result = simpleDateFormatRFC822.parse(dateString).getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
