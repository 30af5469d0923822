/*
 * Holds the process-wide Volley request queue, a domain-recovery helper and a network logger, all
 * static. One of the init overloads must run before addRequest, which uses the queue directly.
 * Each init creates the queue only on the first call, the longer overload also registers recovery
 * domains, and both install a default HTTPS socket factory.
 */
package cn.m4399.operate.support.network;

import android.content.Context;

import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkContext {
    /**
     * Volley request queue
     */
    static RequestQueue queue;
    /**
     * 15s timeout, no retries; a new policy for each request, since a policy grows its own timeout
     */
    static DefaultRetryPolicy retryPolicy() {
        // Arguments are a 15000 ms initial timeout, 0 retries and a backoff multiplier of 1.
        return new DefaultRetryPolicy(15000, 0, 1f);
    }

    static DomainRecovery recovery = new DomainRecovery();

    public static JULLogger networkLog = JUL.getLogger("Network");

    public static void addRequest(com.android.volley.Request<?> request) {
        // The tag is the request's class name, so all requests of one class share a tag.
        request.setTag(request.getClass().getName());
        request.setRetryPolicy(retryPolicy());
        queue.add(request);
    }

    public static void init(Context context) {
        // Later calls reuse the first queue, and the context they pass is not used for it.
        if (queue == null) {
            queue = Volley.newRequestQueue(context, new HurlStack());
        }
        try {
            // A failure here is only printed, and init still finishes with the queue ready.
            trustHttpsHost();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static DomainRecovery recovery() {
        return recovery;
    }

    public static void trustHttpsHost()
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers select the platform's default certificate validation
        sslContext.init(null, null, new SecureRandom());
        // This sets the factory for every HttpsURLConnection opened afterwards anywhere in the
        // process.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    public static void init(Context context, String[][] recoveryDomains,
                            String[] rawForeign, String rawLocal,
                            DomainRecovery.Listener recoveryListener) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context, new HurlStack());
        }
        // Registration runs on every call, even when the queue already exists.
        recovery.register(recoveryDomains, rawForeign, rawLocal, recoveryListener);
        try {
            trustHttpsHost();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
