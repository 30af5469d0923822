/*
 * Filters, batches and uploads JSON event records in the background, and keeps unsent ones in
 * ReportStore for a later attempt. A report level saved in preferences (0 all, -1 errors only, -2
 * off) decides whether report starts anything and which records qualify. report hands the new
 * records to sendAsync, whose task merges them with the cached batch in mergeQueue and builds the
 * request body in buildPayload. It then sends the body through wrapPayload and clears the cache on
 * a response code of 0, or writes the batch back through saveQueue.
 */
package cn.com.chinatelecom.account.report;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.Helper;
import cn.com.chinatelecom.account.api.codec.EncodingUtil;
import cn.com.chinatelecom.account.api.task.TaskRunner;
import cn.com.chinatelecom.account.api.util.PrefsHelper;
import cn.com.chinatelecom.account.api.util.ServerConfig;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventReporter extends TaskRunner {
    private static final String TAG = "c";

    /**
     * Stores the level under the same preference key that getLevel reads; a failed write is only
     * printed, so the previous level stays in force.
     */
    private static void saveLevel(Context context, int level) {
        // 日志上报级别
        try {
            PrefsHelper.putInt(context, "key_c_l_l_v", level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps "ERROR" to -1 and "OFF" to -2; any other string, including "ALL" or a lower-case
     * "error", stores 0. A null level throws NullPointerException from the string switch before
     * anything is saved.
     */
    public static void setLevel(Context context, String level) {
        int value = 0;
        switch (level) {
            case "ERROR":
                // 只上报错误日志
                value = -1;
                break;
            case "OFF":
                // 不上报数据
                value = -2;
                break;
            case "ALL":
            default:
                break;
        }
        saveLevel(context, value);
    }

    public static void report(final Context context, final List<String> queue) {
        // logLevel == -2：日志级别为OFF，不上报。
        // logLevel == 0：日志级别为ALL，全上报。
        // logLevel == -1：日志级别为ERROR，只上报错误日志。
        final int logLevel = getLevel(context);

        // At level OFF nothing is sent and the cache is not read, so records stored earlier stay
        // in ReportStore until report runs at another level.
        if (logLevel == -2) {
            return;
        }
        sendAsync(context, queue, logLevel);
    }

    /**
     * Falls back to 0, which reports everything, when the key is missing or reading it throws.
     */
    private static int getLevel(Context context) {
        try {
            return PrefsHelper.getInt(context, "key_c_l_l_v", 0);
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Passes the body and the report URL to Crypto.send; sendAsync parses the returned string as
     * the JSON response.
     */
    private static String wrapPayload(Context context, String payload) {
        return Crypto.send(context, ServerConfig.getReportUrl(), payload);
    }

    private static String buildPayload(Context context, Queue<String> queue) {
        JSONArray jsonArray = new JSONArray();

        // data starts as the empty array text "[]", and that is what gets wrapped if the
        // Helper.guulam or URL-encoding step below throws.
        String data = jsonArray.toString();
        if (!queue.isEmpty()) {
            // Records that are not valid JSON objects are skipped one by one; if none parse, the
            // method returns "" without calling wrapPayload, and sendAsync then treats the round
            // as failed.
            for (String r : queue) {
                try {
                    JSONObject jsonObject = new JSONObject(r);
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (jsonArray.length() <= 0) {
            return "";
        }

        String enc = jsonArray.toString();
        if (!TextUtils.isEmpty(enc)) {
            try {
                // The array text goes through Helper.guulam and is then URL-encoded as UTF-8
                // before being wrapped.
                data = URLEncoder.encode(Helper.guulam(context, enc), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return wrapPayload(context, data);
    }

    private static void sendAsync(final Context context, final List<String> list,
                                  final int logLevel) {
        // The whole merge, send and store cycle runs on TaskRunner's executor, so report returns
        // at once; any Throwable inside is printed and not rethrown.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Queue<String> queue = mergeQueue(context, list, logLevel);
                    if (queue.isEmpty()) {
                        return;
                    }

                    String payload = buildPayload(context, queue);
                    JSONObject jsonObject = null;
                    // code stays -1 when the payload is empty, is not JSON, or lacks an integer
                    // "code", so all of those cases take the saveQueue branch.
                    int code = -1;
                    try {
                        if (!TextUtils.isEmpty(payload)) {
                            jsonObject = new JSONObject(payload);
                            code = jsonObject.getInt("code");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 上报成功，清除队列
                    if (jsonObject != null && code == 0) {
                        // Writing "" here empties the store again, although mergeQueue already
                        // emptied it when it read the batch.
                        clearCache(context);
                        queue.clear();
                    } else {
                        saveQueue(context, queue, logLevel);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void saveQueue(Context context, Queue<String> queue, int logLevel) {
        JSONArray array = new JSONArray();
        if (queue != null && !queue.isEmpty()) {
            int maxLimit = 10;
            int count = 0;
            Iterator<String> iterator = queue.iterator();
            while (iterator.hasNext()) {
                String json = iterator.next();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // At ERROR level, records whose rt is 0 are left out, and a record without an
                    // integer rt throws in getInt and is dropped by the catch. The counter below
                    // advances only for records that get past this continue, including ones that
                    // fail to parse.
                    if (logLevel == -1 && jsonObject.getInt("rt") == 0) {
                        continue;
                    }
                    array.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 限制缓存条数
                if (++count > maxLimit) {
                    break;
                }
            }
        }

        String enc = null;
        // An empty result writes nothing, so the store stays as mergeQueue left it, already
        // emptied; if Helper.eneulret throws, enc stays null and nothing is written either.
        if (array.length() > 0) {
            try {
                enc = Helper.eneulret(array.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            enc = "";
        }

        if (!TextUtils.isEmpty(enc)) {
            ReportStore.write(context, enc);
        }
    }

    /**
     * Synchronized on the class, so two background runs cannot both read the same cached batch
     * before it is cleared.
     */
    private static synchronized Queue<String> mergeQueue(Context context,
                                                         List<String> list, int logLevel) {
        Queue<String> queue = new ConcurrentLinkedQueue<>();

        String cache = ReportStore.read(context);
        int maxLimit = 10;
        if (!TextUtils.isEmpty(cache)) {
            // The cached text is decoded with EncodingUtil and then Helper.dneulret outside the
            // try, so a failure here reaches the Throwable handler in sendAsync and nothing is
            // sent.
            String dec = new String(Helper.dneulret(EncodingUtil.decode(cache)));
            try {
                int count = 0;
                JSONArray array = new JSONArray(dec);
                int length = array.length();
                // 处理队列
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    if (jsonObject != null) {
                        queue.add(jsonObject.toString());
                    }
                    // 限制读取条数
                    if (++count > maxLimit) {
                        break;
                    }
                }
                // The store is emptied as soon as the batch is parsed; sendAsync later either
                // clears it again or writes the batch back.
                ReportStore.write(context, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 0：日志级别为ALL，全上报。
        if (logLevel == 0) {
            // Level 0 appends every new string unparsed; only ERROR level parses them and keeps
            // those with a non-zero rt.
            queue.addAll(list);
        } else if (logLevel == -1) {
            // -1：日志级别为ERROR，只上报错误日志。
            for (String s : list) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getInt("rt") != 0) {
                        queue.add(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // Drops from the head, where cached records sit before new ones: 8 cached plus 5 new
        // records leaves the last 5 cached and all 5 new.
        while (queue.size() > maxLimit) {
            queue.poll();
        }
        return queue;
    }

    private static void clearCache(Context context) {
        ReportStore.write(context, "");
    }

}
