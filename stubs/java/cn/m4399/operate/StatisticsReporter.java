// Stand-in for the statistics reporter of the China Mobile one-key login SDK (outside code,
// copied into this package by the first commit but not included): the report is only logged.
package cn.m4399.operate;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class StatisticsReporter {
    private StatisticsReporter() {
    }

    public static StatisticsReporter with(Context context) {
        return new StatisticsReporter();
    }

    public void report(String code, String message, ConfigCache cache, JSONObject extra) {
        Log.w("StatisticsReporter", code + ": " + message + ", " + cache.getLogBean().exceptions);
    }
}
