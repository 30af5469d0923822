/*
 * Guards the cloud-archive API. Every operation first reports a click event with the player's uid
 * and level. It then checks that init has happened and that the snapshot has a login, and for
 * saves that the archive is complete. Only then does it call CloudArchiveApi. init is one-time and
 * creates the API object. Failed checks surface as IllegalStateException or
 * IllegalArgumentException for the caller to handle.
 */
package cn.m4399.operate.service.archive;

import android.text.TextUtils;

import cn.m4399.operate.Archive;
import cn.m4399.operate.ArchiveSnapshot;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.support.Res;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CloudArchiveService {
    /**
     * Set only inside init's synchronized block, and never cleared.
     */
    private boolean inited;
    private CloudArchiveApi api;

    private void checkPublicKey(String publicKey) throws IllegalArgumentException {
        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException(Res.getString(Res.string("m4399_cloud_archive_public_key_cannot_be_empty")));
        }
    }

    public boolean isInited() {
        return inited;
    }

    public List<Archive> listArchives(ArchiveSnapshot snapshot) throws IllegalStateException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        // The event is reported before any check, so calls that are rejected are still counted.
        // Event ids are 58 for list, 59 for save and 60 for get.
        ClickEventReporter.reportEventWithExtend(58, buildUserInfoJson(snapshot));

        checkInited();
        checkLoggedIn(snapshot);
        return api.fetchList(snapshot);
    }

    public void init(String publicKey) throws IllegalStateException, IllegalArgumentException, GeneralSecurityException {
        // Locking on this stops two concurrent calls from both creating an API. The later call
        // sees inited and throws. If the key check or the API constructor fails, inited stays
        // false and init can be tried again.
        synchronized (this) {
            if (inited) {
                throw new IllegalStateException(Res.getString(Res.string("m4399_cloud_archive_already_init")));
            }
            checkPublicKey(publicKey);
            api = new CloudArchiveApi(publicKey);
            inited = true;
        }
    }

    private void checkInited() throws IllegalStateException {
        if (!isInited()) {
            throw new IllegalStateException(Res.getString(Res.string("m4399_cloud_archive_not_inited")));
        }
    }

    private void checkLoggedIn(ArchiveSnapshot snapshot) throws IllegalStateException {
        // Being logged in means both uid and state are non-empty. Either one missing rejects the
        // call.
        if (TextUtils.isEmpty(snapshot.uid) || TextUtils.isEmpty(snapshot.state)) {
            throw new IllegalStateException(Res.getString(Res.string("m4399_cloud_archive_not_logged_in")));
        }
    }

    /**
     * Null is tested first, so the title and data checks never dereference null. Title is checked
     * before data.
     */
    private void checkArchive(Archive archive) throws IllegalArgumentException {
        if (archive == null) {
            throw new IllegalArgumentException(Res.getString(Res.string("m4399_cloud_archive_archive_cannot_be_null")));
        }
        if (TextUtils.isEmpty(archive.title)) {
            throw new IllegalArgumentException(Res.getString(Res.string("m4399_cloud_archive_archive_title_cannot_be_empty")));
        }
        if (TextUtils.isEmpty(archive.data)) {
            throw new IllegalArgumentException(Res.getString(Res.string("m4399_cloud_archive_archive_data_cannot_be_empty")));
        }
    }

    public void saveArchive(ArchiveSnapshot snapshot, Archive archive) throws IllegalStateException, IllegalArgumentException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        ClickEventReporter.reportEventWithExtend(59, buildUserInfoJson(snapshot));

        checkInited();
        checkLoggedIn(snapshot);
        checkArchive(archive);
        api.saveArchive(snapshot, archive);
    }

    /**
     * Produces text such as {"cloud_archive_user_info":{"uid":…,"level":…}}. A JSONException is
     * printed, and whatever JSON was built so far is still returned.
     */
    private String buildUserInfoJson(ArchiveSnapshot archive) {
        JSONObject json = new JSONObject();
        try {
            json.put("cloud_archive_user_info", new JSONObject()
                    .put("uid", archive.uid)
                    .put("level", archive.level)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public Archive getArchive(ArchiveSnapshot snapshot, final int index) throws IllegalStateException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        ClickEventReporter.reportEventWithExtend(60, buildUserInfoJson(snapshot));

        checkInited();
        checkLoggedIn(snapshot);
        return api.fetchArchive(snapshot, index);
    }

}
