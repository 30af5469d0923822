/*
 * Covers the friendship API for user 1001 against the stub back end. It tests following, search,
 * the four list types, unfollowing and invites. `follow` and `list` block on an `Outcome` and
 * return its code or data, and `loginAs` changes the user between steps. The last test looks at
 * follows with no uid, no user or no init, and checks that those send nothing and never call their
 * listener.
 */
package cn.m4399.operate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubs.backend.Backend;

/**
 * Friendships through api/Friendship.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendshipTest {
    private Backend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        activity = TestSdk.activity();
        // Every test starts logged in as 1001 with the SDK initialised.
        assertTrue(TestSdk.initWithUser(activity, "1001").success);
    }

    private static int follow(String uid) throws Exception {
        Outcome<Void> follow = new Outcome<>();
        Friendship.follow(uid, follow);
        return follow.await().code;
    }

    private static FriendshipModel list(int type) throws Exception {
        Outcome<FriendshipModel> list = new Outcome<>();
        // Asks for page 1 of the given list type, and fails the test unless the code is 0.
        Friendship.list(type, 1, list);
        assertEquals(0, list.await().code);
        return list.data;
    }

    /**
     * Logs in as the given uid; the follows that follow are made as that user.
     */
    private void loginAs(String uid) throws Exception {
        TestSdk.login(activity, uid);
    }

    @Test
    public void friendAddedIsFoundAndListed() throws Exception {
        assertEquals(0, follow("1002"));
        Outcome<FriendshipModel> search = new Outcome<>();
        Friendship.search("1002", search);
        assertEquals(0, search.await().code);
        assertEquals(1, search.data.searchList.size());
        assertEquals("1002", search.data.searchList.get(0).uid);
        // rela is 1 while the follow goes only one way.
        assertEquals(1, search.data.searchList.get(0).rela);

        FriendshipModel follows = list(Friendship.FOLLOW);
        assertEquals("1002", follows.follows.get(0).uid);
        // 1002 has not followed back yet, so it is not a friend.
        assertFalse(follows.follows.get(0).isFriend);

        // 1002 follows back: 1001 has one follower, and a friend.
        loginAs("1002");
        assertEquals(0, follow("1001"));
        // Logs back in as 1001 to read the lists from that side.
        loginAs("1001");
        FriendshipModel followers = list(Friendship.FOLLOWER);
        assertEquals(1, followers.total);
        assertFalse(followers.more);
        assertEquals("1002", followers.followers.get(0).uid);
        assertTrue(followers.followers.get(0).isFriend);
        assertEquals("1002", list(Friendship.MUTUAL).follows.get(0).uid);
        search = new Outcome<>();
        Friendship.search("玩家1002", search);
        // Searching by nickname now gives rela 3, where the one-way follow gave 1.
        assertEquals(3, search.await().data.searchList.get(0).rela);
        assertEquals("1001", Friendship.getPtUser().uid);
        assertEquals("玩家1001", Friendship.getPtUser().nick);
        assertTrue(list(Friendship.BLACK).blackLists.isEmpty());

        Outcome<Void> unfollow = new Outcome<>();
        Friendship.unfollow("1002", unfollow);
        assertEquals(0, unfollow.await().code);
        assertTrue(list(Friendship.FOLLOW).follows.isEmpty());
        // After unfollowing, 1002 leaves both the follow list and the mutual list.
        assertTrue(list(Friendship.MUTUAL).follows.isEmpty());
    }

    @Test
    public void inviteShowsProgressUntilTheServerAnswers() throws Exception {
        Outcome<Void> invite = new Outcome<>();
        Friendship.invite(activity, "1003", invite);
        // The progress dialog is checked right after `invite` returns, before any answer.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(0, invite.await().code);
        // The answer's arrival dismisses the progress dialog.
        assertFalse(progress.isShowing());
        assertEquals("1003", backend.last("/openapiv2/friend-invite.html").param("uid"));
    }

    @Test
    public void refusalsBeforeAndByTheServer() throws Exception {
        // The server refuses to follow oneself; its code comes through.
        assertEquals(400, follow("1001"));

        // Without a uid, a user or init, nothing is sent and the listener is not called.
        Outcome<Void> empty = new Outcome<>();
        // Each of the three cases below breaks one precondition.
        Friendship.follow("", empty);
        ProviderHub.getInstance().saveUser(new UserModel());
        Outcome<Void> loggedOut = new Outcome<>();
        Friendship.follow("1002", loggedOut);
        // The user is restored, so the third case lacks only init.
        ProviderHub.getInstance().saveUser(TestSdk.user("1001"));
        Field state = SdkInitializer.class.getDeclaredField("state");
        state.setAccessible(true);
        // Sets the SDK's init state to 0, which counts as not initialised here.
        state.setInt(null, 0);
        Outcome<Void> uninitialised = new Outcome<>();
        Friendship.follow("1002", uninitialised);
        // Gives any late answer time to arrive and run on the main looper before the listeners are
        // checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(empty.done || loggedOut.done || uninitialised.done);
        // The only follow request is the one refused with 400, so none of the three cases sent
        // anything.
        assertEquals(1, backend.calls.stream().filter(call -> call.path.equals("/openapiv2/friend-follow.html")).count());
    }
}
