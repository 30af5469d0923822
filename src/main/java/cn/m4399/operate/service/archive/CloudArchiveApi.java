/*
 * Performs the cloud-archive network calls. Each request builds a JSON object with the game key,
 * the signing certificate hash, the app version name, and the snapshot's uid and state, plus
 * call-specific fields. That JSON is encrypted by the shared GameCipherService and posted. list
 * and get responses have their signature checked, are then decrypted to JSON and turned into
 * Archive objects. Failed calls become an IOException for network errors, or otherwise a
 * CloudArchiveResponseFailedException carrying the server's code and message.
 */
package cn.m4399.operate.service.archive;

import cn.m4399.operate.Archive;
import cn.m4399.operate.ArchiveSnapshot;
import cn.m4399.operate.GameCipherService;
import cn.m4399.operate.HybridCipher;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudArchiveApi {
    /**
     * All three endpoints hang off one base. For example, listUrl is the base followed by "list".
     */
    private static final String apiBase = "https://archive.api.example/archive/api/";
    private static final String listUrl = apiBase + "list";
    private static final String saveUrl = apiBase + "save";
    private static final String getUrl = apiBase + "get";

    /**
     * Initialises the process-wide GameCipherService with the key. encryptParams and getCipher
     * below rely on this, so no request can be made before an instance exists.
     */
    CloudArchiveApi(final String publicKey) {
        GameCipherService.instance.init(publicKey);
    }

    /**
     * The signature is checked on the still-encrypted data before decryption. A mismatch throws
     * SignatureException, which is a GeneralSecurityException. Decrypted text that is not a JSON
     * object throws JSONException.
     */
    private JSONObject parseResponse(SignedResponse response) throws GeneralSecurityException, JSONException {
        final String cipherData = response.data;
        final String sign = response.sign;

        final HybridCipher hybridCipher = GameCipherService.instance.getCipher();
        if (!hybridCipher.verifySignature(cipherData, sign)) {
            throw new SignatureException(Res.getString(Res.string("m4399_cloud_archive_signature_error")));
        }
        final String plainData = hybridCipher.decrypt(cipherData);
        return new JSONObject(plainData);
    }

    /**
     * Requires a "list" array whose items each carry index, title and updateTime. A missing key
     * throws JSONException, and an empty array gives an empty list. List entries carry null data,
     * since only get returns the content.
     */
    public List<Archive> parseList(JSONObject data) throws JSONException {
        List<Archive> archives = new ArrayList<>();
        JSONArray arr = data.getJSONArray("list");
        for (int i = 0, len = arr.length(); i < len; i++) {
            JSONObject item = arr.getJSONObject(i);
            int index = item.getInt("index");
            String title = item.getString("title");
            int updateTime = item.getInt("updateTime");
            archives.add(new Archive(index, title, updateTime, null));
        }
        return archives;
    }

    public Archive parseArchive(JSONObject data) throws JSONException {
        int index = data.getInt("index");
        String title = data.getString("title");
        int updateTime = data.getInt("updateTime");
        String archiveData = data.getString("data");
        return new Archive(index, title, updateTime, archiveData);
    }

    /**
     * Always throws and never returns, so a caller reaching the next line after this call has a
     * successful result.
     */
    private void throwIfFailed(AlResult<SignedResponse> result) throws IOException, CloudArchiveResponseFailedException {
        if (result.isNetworkError()) {
            throw new IOException(Res.getString(Res.string("m4399_cloud_archive_network_error")));
        }
        throw new CloudArchiveResponseFailedException(result.code(), result.message());
    }

    public List<Archive> fetchList(ArchiveSnapshot snapshot) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {
        final JSONObject params = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", snapshot.uid)
                .put("state", snapshot.state);
        String postData = params.toString();

        // The body is the encrypted form of the JSON text. The response is read into a
        // SignedResponse, whose isSuccess decides result.success().
        AlResult<SignedResponse> result = Request.post().api(listUrl)
                .body(GameCipherService.instance.encryptParams(postData)).execute(SignedResponse.class);

        if (!result.success()) {
            throwIfFailed(result);
        }
        JSONObject data = parseResponse(result.data());
        return parseList(data);
    }

    public void saveArchive(ArchiveSnapshot snapshot, final Archive archive) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {
        final JSONObject params = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", snapshot.uid)
                .put("state", snapshot.state)
                .put("index", archive.index)
                .put("title", archive.title)
                .put("data", archive.data);
        String postData = params.toString();
        // Save reads no payload. Success alone ends the call, so nothing here checks the response
        // signature.
        AlResult<SignedResponse> result = Request.post().api(saveUrl)
                .body(GameCipherService.instance.encryptParams(postData)).execute(SignedResponse.class);
        if (!result.success()) {
            throwIfFailed(result);
        }
    }

    public Archive fetchArchive(ArchiveSnapshot snapshot, final int index) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {
        final JSONObject params = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", snapshot.uid)
                .put("state", snapshot.state)
                .put("index", index);
        String postData = params.toString();

        AlResult<SignedResponse> result = Request.post().api(getUrl)
                .body(GameCipherService.instance.encryptParams(postData))
                .execute(SignedResponse.class);
        if (!result.success()) {
            throwIfFailed(result);
        }
        JSONObject data = parseResponse(result.data());
        return parseArchive(data);
    }
}
