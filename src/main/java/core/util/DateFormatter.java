package core.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateFormatter {


    /**
     * Formats the provided date as a String using the provided format
     *
     * @param date the date to print
     * @param format the desired format
     * @return the String of the date
     */
    public static String format(Date date, String format) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe and
        // patterns vary.
        return new SimpleDateFormat(format).format(date);
    }
}
