/*
 * setUp logs user 1001 in through TestSdk.initWithUser before every test and runs
 * CloudArchive.init only when it has not run yet. Each helper hands a fresh listener to one public
 * call and blocks in await until it reports. In these tests code 0 is success, 5 a refusal made
 * before or without the server, and 3 a failure the server returned.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backend.Backend;
import stubs.backend.ServicesRoutes;

/**
 * The cloud archive through its public calls. Its service may be initialised once per process, so init runs once
 * for the whole class (the second init is one of the rules).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudArchiveTest {
    private Backend backend;

    /** What one call's listener was told. */
    static class Outcome<T> {
        /**
         * Set last by both callbacks, so await returns only after code and message are recorded.
         */
        boolean done;
        /**
         * Stays -1 until a callback runs; success records 0.
         */
        int code = -1;
        String message;
        T data;

        public void onSuccess(T data) {
            this.data = data;
            code = 0;
            done = true;
        }

        public void onFailure(int code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }

        /**
         * Polls through TestSdk.await until a callback has run, then returns this for chained
         * checks.
         */
        Outcome<T> await() throws Exception {
            TestSdk.await(() -> done);
            return this;
        }
    }

    /**
     * Init and save listeners report success without data, so the no-argument onSuccess records a
     * null result.
     */
    static class Done extends Outcome<Void> implements CloudArchive.InitListener, CloudArchive.SaveListener {
        @Override
        public void onSuccess() {
            onSuccess(null);
        }

        @Override
        public void onUserChanged(CloudArchive was, CloudArchive now) {
        }
    }

    /**
     * No methods of its own: Outcome's onSuccess and onFailure answer the listener.
     */
    static class Got extends Outcome<Archive> implements CloudArchive.GetListener {
    }

    static class Listed extends Outcome<List<Archive>> implements CloudArchive.ListListener {
    }

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        Activity activity = TestSdk.activity();
        assertTrue(TestSdk.initWithUser(activity, "1001").success);
        // Init persists across tests in the process, so only the first test to run checks the
        // refusal and initialises.
        if (!CloudArchive.isInited()) {
            // Before the first init every call is refused.
            Listed early = list();
            assertEquals(5, early.code);
            assertEquals("云存档未初始化", early.message);
            Done init = new Done();
            CloudArchive.init(ServicesRoutes.publicKey(), init);
            assertEquals(0, init.await().code);
        }
    }

    private static Listed list() throws Exception {
        Listed list = new Listed();
        CloudArchive.getCloudArchive().list(list);
        list.await();
        return list;
    }

    private static Outcome<Archive> get(int slot) throws Exception {
        Got get = new Got();
        CloudArchive.getCloudArchive().get(slot, get);
        return get.await();
    }

    private static Outcome<Void> save(Archive archive) throws Exception {
        Done save = new Done();
        CloudArchive.getCloudArchive().save(archive, save);
        return save.await();
    }

    @Test
    public void savedArchiveIsListedAndLoadedBack() throws Exception {
        assertEquals(0, save(new Archive(2, "第二关", 0, "{\"hp\":30}")).code);

        Outcome<List<Archive>> list = list();
        assertEquals(0, list.code);
        assertEquals(1, list.data.size());
        assertEquals(2, list.data.get(0).index);
        assertEquals("第二关", list.data.get(0).title);
        // Listed entries carry no data; only get returns it.
        assertNull(list.data.get(0).data);

        Outcome<Archive> loaded = get(2);
        assertEquals(0, loaded.code);
        assertEquals("第二关", loaded.data.title);
        assertEquals("{\"hp\":30}", loaded.data.data);
        assertTrue(loaded.data.updateTime > 0);
    }

    @Test
    public void checksBeforeTheServerAndItsFailures() throws Exception {
        Done again = new Done();
        CloudArchive.init(ServicesRoutes.publicKey(), again);
        // A second init is refused with code 5 yet leaves the archive inited.
        assertEquals(5, again.await().code);
        assertTrue(CloudArchive.isInited());

        // An archive without data or a title is refused before anything is sent.
        assertEquals(5, save(new Archive(1, "t", 0, "")).code);
        assertEquals(5, save(new Archive(1, "", 0, "d")).code);
        // No save request reached the backend for either refused archive.
        assertNull(backend.last("/archive/api/save"));

        // A slot never saved: the server's failure is code 3 with its message.
        Outcome<Archive> missing = get(7);
        assertEquals(3, missing.code);
        assertEquals("存档不存在", missing.message);

        // Logged out: the user observer gives a new snapshot without a uid, so nothing is sent.
        ProviderHub.getInstance().saveUser(new UserModel());
        // Runs the posted user-observer work so the new snapshot is in place before listing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list().code);
        assertNull(backend.last("/archive/api/list"));
    }

    @Test
    public void answerWithABadSignatureIsRefused() throws Exception {
        // Answers with a valid body but the signature of a different body, a list with one
        // element, so the check fails on the client.
        backend.on("/archive/api/list", call -> {
            JSONObject answer = ServicesRoutes.signed(ServicesRoutes.open(call), Backend.json("list", new org.json.JSONArray()));
            JSONObject other = ServicesRoutes.signed(ServicesRoutes.open(call), Backend.json("list", new org.json.JSONArray().put(1)));
            return answer.put("sign", other.getString("sign"));
        });
        Outcome<List<Archive>> list = list();
        assertEquals(5, list.code);
        assertEquals("存档签名校验失败", list.message);
    }
}
