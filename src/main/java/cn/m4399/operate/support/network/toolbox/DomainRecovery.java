/*
 * Maps request hosts to groups of interchangeable domains and rewrites URLs to whichever domain of
 * the group is in use. register builds one DomainCycle per group and an Index from each domain
 * name to its group and slot, and resumes cycles from persisted records that have not expired.
 * reportHttp and reportWebView count failures against the domain in use. When the count reaches
 * the threshold, the cycle moves to the next domain, persists a restore time and notifies the
 * Listener. Getting back to the first domain happens lazily in lookup for groups without a check
 * API, or through a delayed main-thread check request for groups with one.
 */
package cn.m4399.operate.support.network.toolbox;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkProperties;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Domains cycle: domain1, domain2, domain3, domain1,... When a domain's
 * exceptions exceed the threshold, the domain will be switched to the next one.
 * And filter the domain of any api request to a valid one or the default domain.
 * When domain switched, events will be fired.
 */
public class DomainRecovery {
    private static final int WEBVIEW_ERROR_CODE = -12;
    /**
     * HTTP statuses at or above this, e.g. 404 or 500, count as failures of the request's host.
     */
    private static final int HTTP_ERROR_CODE = 400;

    /**
     * Properties file under the data directory given to register; it maps a switched-to domain
     * name to the epoch millisecond at which the first domain may be restored.
     */
    static final String RECORD_FILE_NAME = "recovery_record.properties";
    /**
     * One cycle per domain group, in the order given to register; while null, lookup and reporting
     * do nothing.
     */
    DomainCycle[] cycles;

    /**
     * Keys are every registered domain name; if a name appears in two groups, the later group's
     * entry wins.
     */
    private final Map<String, Index> indexes = new ConcurrentHashMap<>();
    private RecordStore store;
    private Listener listener;

    /**
     * Held by removeKey and loadValid while they change and save the properties; being reentrant
     * lets loadValid call removeKey while holding it.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Restore checks posted by scheduleRestore run on the main thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Receives the failing host and the domain switched to, each time a failure count makes a
     * cycle switch.
     */
    public interface Listener {
        void onChanged(String old, String current);
    }

    /**
     * Must run before lookup or reporting. The i-th check API belongs to the i-th domain group,
     * and groups past the end of checkApis get none, so they restore lazily.
     */
    public void register(
            String[][] domains, String[] checkApis, String dataDir, Listener listener
    ) {
        this.listener = listener;

        File file = new File(dataDir, RECORD_FILE_NAME);
        // The file must exist before RecordStore is built, because RecordStore only loads from an
        // accessible file, and without loaded properties every record write is skipped.
        SdkFileIO.touchIfNeed(file);
        store = new RecordStore(file.getAbsolutePath());

        int len = domains.length;
        this.cycles = new DomainCycle[len];

        // Expired records are dropped here, before any cycle reads them.
        Map<String, Long> records = store.loadValid();
        for (int i = 0; i < len; i++) {
            String[] domain = domains[i];
            String checkApi = checkApis.length > i ? checkApis[i] : null;
            // store must already be assigned, since a cycle may schedule a check or write a record
            // while being built.
            cycles[i] = new DomainCycle(domain, checkApi, records);
            for (int j = 0; j < domain.length; j++) {
                indexes.put(domain[j], new Index(i, j));
            }
        }

        JUL.sLog.i("[DomainRecovery] domain registered: " + indexes);
    }

    public String lookup(String url) {
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }
        String host = extractHost(url);
        if (host == null) {
            log("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }

        // Any domain of a group matches, not only the one in use, so requests addressed to a
        // broken domain are redirected too.
        Index index = findIndex(host);
        if (index != null) {
            DomainCycle cycle = cycles[index.cycleIndex];
            Domain domain = cycle.currentDomain();
            // change domain to default(the first)
            if (cycle.tryRestore()) {
                store.removeKey(domain.domain);
                log("[DomainRecovery] restore domain directly: %s(%s)\n", domain.domain, url);
            }

            // return the domain in use, which may be default.
            String using = cycle.currentDomain().domain;
            if (!using.equals(host)) {
                String applied = url.replace(host, using);
                log("[DomainRecovery] lookup url '%s', and get '%s'\n", url, applied);
                return applied;
            }
        }

        return url;
    }

    /**
     * Statuses below 400 are ignored.
     */
    public void reportHttp(String url, int code) {
        reportDomain(url, code, new Prediction<Integer>() {
            @Override
            public boolean test(Integer v) {
                return v >= HTTP_ERROR_CODE;
            }
        });
    }

    public void reportWebView(String url, int code) {
        reportDomain(url, code, new Prediction<Integer>() {
            @Override
            public boolean test(Integer v) {
                // Only codes above -12 count (host lookup, connect, timeout and the like); -12
                // itself and the file and resource codes below it are ignored.
                return v > WEBVIEW_ERROR_CODE;
            }
        });
    }

    /**
     * Any url starting with "http" (https included) is parsed with URL. Other strings containing a
     * dot are taken as a bare host. Anything else, or a malformed url, gives null.
     */
    String extractHost(String url) {
        try {
            if (url.startsWith("http") || url.startsWith("https")) {
                return new URL(url).getHost();
            }
            // a bare domain is taken as the host itself
            if (url.contains(".")) {
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void log(String fmt, Object... args) {
        AlContext.supportLog.v(String.format(fmt, args));
    }

    /**
     * Nothing is counted before register or while the device has no network, so offline errors
     * never switch domains. Hosts that can't be extracted and codes the predicate rejects are
     * ignored too.
     */
    private void reportDomain(String url, int code, Prediction<Integer> fail) {
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }

        if (Device.noAvailableNetwork()) {
            log("[DomainRecovery] No available net work\n");
            return;
        }

        String host = extractHost(url);
        if (host == null) {
            return;
        }

        // only codes matching the failure prediction are counted
        if (!fail.test(code)) {
            return;
        }

        Index index = findIndex(host);
        if (index != null) {
            DomainCycle cycle = cycles[index.cycleIndex];

            // Avoid that a anomaly request's domain having already been switched.
            if (cycle.usingIndex != index.domainIndex) {
                log("[DomainRecovery] domain '%s' not using now, so ignore reporting\n", url);
                return;
            }

            Domain target = cycle.domainAt(index.domainIndex);

            // With a threshold of 3, the third counted failure switches the cycle; a domain's
            // count is only cleared when the cycle switches away from it.
            target.recordFailure();
            log("[DomainRecovery] report url: %s(%s), %d\n", url, host, code);
            if (target.reachedThreshold()) {
                Domain domain = cycle.switchDomain();
                listener.onChanged(host, domain.domain);
            }
        }
    }

    Index findIndex(String host) {
        return indexes.get(host);
    }

    private boolean isNotReady() {
        return cycles == null || store == null;
    }

    /**
     * Tracks which domain of one group is in use and when the first domain may come back.
     * restoreAt stays Long.MAX_VALUE while the first domain is in use, so tryRestore can't fire
     * then.
     */
    class DomainCycle {
        /**
         * One hour: 1000 * 60 * 60 = 3,600,000 ms.
         */
        static final long RESTORE_INTERVAL = 1000 * 60 * 60L;

        private final Domain[] domains;

        private final String checkApi;
        private Runnable restoreTask;

        /**
         * Slot 0 is the default (first) domain.
         */
        int usingIndex = 0;
        long restoreAt = Long.MAX_VALUE;
        boolean checked = false;
        

        /**
         * The last non-first domain that has a record becomes the one in use, keeping its stored
         * restore time. A check is scheduled for the time left, e.g. a record ten minutes ahead
         * posts it after about 600,000 ms.
         */
        public DomainCycle(
                String[] domains, String checkApi, Map<String, Long> records
        ) {
            int len = domains.length;
            this.domains = new Domain[len];
            this.checkApi = checkApi;
            for (int i = 0; i < len; i++) {
                String d = domains[i];
                this.domains[i] = new Domain(d);
                // The default domain won't have a record, so only broken domains will have it.
                if (i != 0 && records.containsKey(d)) {
                    usingIndex = i;
                    Long tryRestoreAt = records.get(d);
                    if (tryRestoreAt != null) {
                        restoreAt = tryRestoreAt;
                        scheduleRestore(tryRestoreAt - System.currentTimeMillis());
                    } else {
                        restoreAt = System.currentTimeMillis() + RESTORE_INTERVAL;
                        scheduleRestore(RESTORE_INTERVAL);
                        store.put(d, restoreAt);
                    }
                }
            }
        }

        Domain currentDomain() {
            return domains[usingIndex];
        }

        /**
         * Returns true when the cycle has just been reset to its first domain; groups with a check
         * API wait for their scheduled check instead.
         */
        boolean tryRestore() {
            if (restoreAt < System.currentTimeMillis() && TextUtils.isEmpty(checkApi)) {
                restoreDefault();
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "DomainCycle{" +
                    "domains=" + Arrays.toString(domains) +
                    ", usingIndex=" + usingIndex +
                    ", restoreAt=" + restoreAt +
                    '}';
        }

        /**
         * Besides the index and restore time, this cancels any pending handler check so it can't
         * run later against the restored cycle.
         */
        private void restoreDefault() {
            usingIndex = 0;
            restoreAt = Long.MAX_VALUE;
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        /**
         * Advances one slot and wraps from the last slot to the first, e.g. with three domains
         * slot 2 becomes 0. The old domain's record is replaced by one for the new domain that
         * expires an hour from now.
         */
        Domain switchDomain() {
            Domain old = domains[usingIndex];
            old.reset();

            usingIndex = (usingIndex + 1) % domains.length;
            Domain current = domains[usingIndex];
            restoreAt = System.currentTimeMillis() + RESTORE_INTERVAL;
            store.replaceKey(old.domain, current.domain, restoreAt);

            scheduleRestore(RESTORE_INTERVAL);
            log("[DomainRecovery] domain changed '%s' -> '%s'\n", old.domain, current.domain);

            return current;
        }

        Domain domainAt(int index) {
            return domains[index];
        }

        /**
         * Posts a check to the main thread after wait ms. A successful response from checkApi
         * returns the cycle to its first domain. A failed one pushes restoreAt an hour further,
         * rewrites the record and schedules again. Does nothing without a check API or while slot
         * 0 is in use. A negative wait, from a record that has just passed, runs the check as soon
         * as the handler can.
         */
        void scheduleRestore(long wait) {
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                return;
            }
            log(
                    "[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n",
                    wait, checkApi, usingIndex
            );

            if (restoreTask != null) {
                // cancel the outdated restoring task, which would check former domain.
                handler.removeCallbacks(restoreTask);
            }

            restoreTask = new Runnable() {
                @Override
                public void run() {
                    // Held in an array so the callback's extendDomain can update the name logged
                    // later.
                    final String[] domain = {currentDomain().domain};
                    log("[DomainCycle] check primary domain use %s\n", checkApi);
                    Request.get().api(checkApi).recoverable(false).execute(new AlListener<Response>() {
                        @Override
                        public void onFinished(AlResult<Response> result) {
                            if (result.success()) {
                                restoreDefault();
                                log("[DomainCycle] restored '%s'->'%s' after check", domain[0], currentDomain().domain);
                            } else {
                                extendDomain();
                            }
                        }

                        private void extendDomain() {
                            domain[0] = currentDomain().domain;
                            restoreAt = System.currentTimeMillis() + RESTORE_INTERVAL;
                            store.put(domain[0], restoreAt);
                            log("[DomainCycle] extend domain %s to %s\n", domain[0], restoreAt);
                            scheduleRestore(RESTORE_INTERVAL);
                        }
                    });
                }
            };

            handler.postDelayed(restoreTask, wait);
        }

        /**
         * Runs the check on a new single-thread scheduled executor with a plain URLConnection
         * instead of the handler. The first run after the cycle is created only sets checked and
         * extends by an hour. Later runs restore the first domain when the read returns anything
         * other than 0, and otherwise extend. An exception is printed and schedules nothing
         * further.
         */
        void scheduleRestoreOnExecutor(long wait) {

            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                return;
            }
            log(
                    "[DomainCycle java] restore domain automatically after %d(s), checkApi: %s, usingY: %d\n",
                    wait, checkApi, usingIndex
            );

            restoreTask = new Runnable() {
                @Override
                public void run() {
                    final String domain = currentDomain().domain;
                    log("[DomainCycle java] check primary domain use %s\n", checkApi);
                    try {
                        URL url = new URL(checkApi);
                        URLConnection connection = url.openConnection();
                        connection.setRequestProperty("accept", "*/*");
                        connection.setRequestProperty("connection", "Keep-Alive");
                        connection.setRequestProperty("user-agent",
                                "Mozilla/9.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.connect();
                        InputStream is = connection.getInputStream();
                        // Sized by available(); when that is 0, the read below returns 0 and the
                        // domain is extended.
                        byte[] content = new byte[is.available()];

                        if (!checked) {
                            checked = true;
                            extendDomain();
                        } else {
                            int len = is.read(content);
                            if (len != 0) {
                                restoreDefault();
                                log("[DomainCycle java] restored '%s'->'%s' after check", domain, currentDomain().domain);
                            } else {
                                extendDomain();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                private void extendDomain() {
                    final String domain = currentDomain().domain;
                    restoreAt = System.currentTimeMillis() + RESTORE_INTERVAL;
                    log("[DomainCycle java] extend domain %s to %s\n", domain, restoreAt);
                    store.put(domain, restoreAt);
                    scheduleRestoreOnExecutor(RESTORE_INTERVAL);
                }
            };

            Executors.newSingleThreadScheduledExecutor().schedule(
                    restoreTask,
                    wait,
                    TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Failure counter for one domain name; after a switch, only the domain in use gains failures.
     */
    static class Domain {
        private static final int BREAK_THRESHOLD = 3;

        final String domain;
        final int threshold;

        int failCount;

        Domain(String domain) {
            this.domain = domain;
            this.threshold = BREAK_THRESHOLD;
            this.failCount = 0;
        }

        void recordFailure() {
            failCount += 1;
            System.out.printf("Domain broken: %s, %d\n", domain, failCount);
        }

        boolean reachedThreshold() {
            return failCount >= threshold;
        }

        void reset() {
            failCount = 0;
        }

        @Override
        public String toString() {
            return "[" +
                    domain + '\'' +
                    ", bkThreshold=" + threshold +
                    ", bkCount=" + failCount +
                    ']';
        }
    }

    /**
     * Location of a domain name: its group within cycles and its slot within that group's domains.
     */
    static class Index {
        int cycleIndex;
        int domainIndex;

        public Index(int cycleIndex, int domainIndex) {
            this.cycleIndex = cycleIndex;
            this.domainIndex = domainIndex;
        }

        @Override
        public String toString() {
            return "Index{" +
                    "i=" + cycleIndex +
                    ", j=" + domainIndex +
                    '}';
        }
    }

    /**
     * Persists domain name to restore time, as epoch ms written as a decimal string. If the file
     * can't be read at construction, properties stays null: every write is skipped and loadValid
     * returns an empty map.
     */
    class RecordStore {
        private final String path;
        Properties properties;

        public RecordStore(String path) {
            this.path = path;
            final File file = new File(path);
            if (SdkFileIO.accessible(file)) {
                properties = SdkProperties.load(file);
            }
        }

        public void removeKey(Object key) {
            if (isLoaded()) {
                lock.lock();
                try {
                    properties.remove(key);
                    SdkProperties.store(new File(path), properties);
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Keeps records whose time is still ahead and deletes expired ones from the file; e.g.
         * with now = 1000, a value of 500 is removed and 1500 kept. Non-numeric values are skipped
         * and stay in the file.
         */
        public Map<String, Long> loadValid() {
            Map<String, Long> time = new ConcurrentHashMap<>();
            if (!isLoaded()) {
                return time;
            }
            lock.lock();
            try {
                // Entries are removed while iterating, so a copy of the key set is iterated.
                Set<Object> keys = new HashSet<>(properties.keySet());
                for (Object k : keys) {
                    String value = (String) properties.get(k);
                    if (value != null) {
                        try {
                            long current = Long.parseLong(value);
                            if (current < System.currentTimeMillis()) {
                                // expired records are dropped
                                removeKey(k);
                            } else {
                                time.put((String) k, current);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                lock.unlock();
            }

            return time;
        }

        /**
         * Drops the old domain's record and writes the new one in one save; if both keys are
         * equal, the value is simply replaced.
         */
        void replaceKey(String oldKey, String newKey, long value) {
            if (isLoaded()) {
                properties.remove(oldKey);
                properties.put(newKey, String.valueOf(value));
                SdkProperties.store(new File(path), properties);
            }
        }

        void put(String key, long value) {
            if (isLoaded()) {
                properties.put(key, String.valueOf(value));
                SdkProperties.store(new File(path), properties);
            }
        }

        private boolean isLoaded() {
            return properties != null;
        }
    }
}
