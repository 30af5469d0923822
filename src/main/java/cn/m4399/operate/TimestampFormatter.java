/*
 * Formats the current time as a 17-digit year-through-millisecond string; a new SimpleDateFormat
 * per call avoids sharing that non-thread-safe class.
 */
package cn.m4399.operate;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampFormatter {
    public static String currentTimestamp() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return df.format(date);
    }
}
