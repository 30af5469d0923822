package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.ChainedMap;

/**
 * Service for user friends
 */
public class FriendshipFacade
{
	private static final FriendshipFacade INSTANCE = new FriendshipFacade();

	private final FriendshipLoader<FriendshipModel> friendshipLoader;
	private final FriendSearchRepository friendshipDelegate;
	private final FriendApi voidDelegate;
	private final FriendInviter stateDelegate;

	/**
	 * Public, yet getInstance() gives the shared instance; each new object gets its own delegates.
	 */
	public FriendshipFacade()
	{
		friendshipLoader = new FriendshipLoader<FriendshipModel>();
		friendshipDelegate = new FriendSearchRepository();
		voidDelegate = new FriendApi();
		stateDelegate = new FriendInviter();
	}

	public static FriendshipFacade getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Query the specified friendship relationship by {@code uid}.
	 *
	 * @param uid      the uid to be queried
	 * @param listener the callback to be invoked
	 * @see #bindFriendship(Activity, String, OpeDataListener)
	 */
	public void queryFriendship(String uid, OpeDataListener<FriendshipModel> listener)
	{
		if (checkParams(listener, uid))
		{
			friendshipDelegate.searchFriends(uid, listener);
		}
	}

	/**
	 * Remove friendship by {@code uid}.
	 *
	 * @param uid      the uid of friendship to be removed
	 * @param listener the callback to be invoked
	 */
	public void deleteFriendship(String uid, OpeDataListener<Void> listener)
	{
		if (checkParams(listener, uid))
		{
			voidDelegate.unfollow(uid, listener);
		}
	}

	/**
	 * Load the Nth page of specified type of friendship relationships.
	 *
	 * @param type     the type of friendship to be loaded
	 * @param page     the N of the specified friendship page
	 * @param listener the callback to be invoked
	 */
	public void loadFriendshipPage(int type, int page,
			OpeDataListener<FriendshipModel> listener)
	{
		// The type is checked as text. Any int turns into a non-empty string, so this check only
		// tests the listener and the user.
		String typeText = String.valueOf(type);
		if (checkParams(listener, typeText))
		{
			ChainedMap params = new ChainedMap<>()
					.chain("type", typeText).chain("page", page);
			friendshipLoader.fetch(params, listener);
		}
	}

	/**
	 * Create friendship with the user by specified {@code uid}.
	 *
	 * @param uid      the uid for which you want to create pair of friends
	 * @param listener the callback to be invoked
	 */
	public void addFriendship(String uid, OpeDataListener<Void> listener)
	{
		if (checkParams(listener, uid))
		{
			voidDelegate.follow(uid, listener);
		}
	}

	/**
	 * Bind the user with the specified {@code uid} as a friend.
	 *
	 * @param activity the activity to run on, must be valid
	 * @param uid      the uid of the user to be bound as your friend
	 * @param listener the callback to be invoked
	 */
	public void bindFriendship(Activity activity, String uid,
			OpeDataListener<Void> listener)
	{
		// This is checked before the params; an invalid activity gives a log entry and the
		// listener is never called.
		if (!AlChecker.isActivityValid(activity))
		{
			Log.e(ProviderHub.ROOT_PACKAGE, "Activity not valid");
			return;
		}

		if (checkParams(listener, uid))
		{
			stateDelegate.invite(activity, uid, listener);
		}
	}

	/**
	 * On failure the listener is not called, so callers get no result, only a log entry. Returns
	 * false if the SDK is not initialised, without a log entry.
	 */
	private <T> boolean checkParams(OpeDataListener<T> listener, String uid)
	{
		if (listener == null)
		{
			Log.e(ProviderHub.ROOT_PACKAGE, "OpeDataListener listener cannot be null");
			return false;
		}

		// valid param
		if (TextUtils.isEmpty(uid))
		{
			String msg = "Param error";
			Log.e(ProviderHub.ROOT_PACKAGE, msg);
			return false;
		}

		if (SdkEntry.isInited())
		{
			boolean valid = ProviderHub.getInstance().isUserValid();
			if (!valid)
			{
				String msg = ProviderHub.ROOT_PACKAGE + " User not Valid";
				Log.e(ProviderHub.ROOT_PACKAGE, msg);
			}

			return valid;
		}

		return false;
	}
}
