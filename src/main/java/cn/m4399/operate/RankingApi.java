/*
 * Client for remote ranking-board calls: listing boards, listing roles, updating a score, and
 * reading ranks either around a role or over a range. Each method builds a JSON payload with the
 * signing certificate hash, app version and the current user's state, plus the uid in all but the
 * board listing. It encrypts that payload through the shared cipher service and posts it. Network
 * results are mapped to listener calls with a numeric code, a message and data, and an empty list
 * or false replaces the data on failure. JSON or cipher exceptions raised while building the
 * request are caught and reported synchronously with code 5, and no request is sent.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.service.chart.RoleListModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排行榜接口
 */

public class RankingApi {

    /**
     * Endpoints for the five ranking operations, one per public method.
     */
    private final static String aroundUrl = "https://archive.gameapi.example/ranking/around";
    private final static String rankingListUrl = "https://archive.gameapi.example/ranking/list";
    private final static String rangeUrl = "https://archive.gameapi.example/ranking/range";
    private final static String roleListUrl = "https://archive.gameapi.example/ranking/list-role";
    private final static String updateUrl = "https://archive.gameapi.example/ranking/update";

    /**
     * 获取指定用户游戏的排行榜信息
     */
    public void getRankingList(final OpeDataListener<List<ChartDescriptor>> c) {
        try {
            // Only the certificate hash, version and user state are sent; listing boards includes
            // no uid.
            String x = new JSONObject()
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("state", ProviderHub.getInstance().getUserModel().state)
                    .toString();
            // The cipher service's output on the serialized JSON becomes the request body.
            Request.post()
                    .api(rankingListUrl)
                    .body(GameCipherService.instance.encryptParams(x))
                    .execute(RankingListResult.class, new AlListener<RankingListResult>() {
                        @Override
                        public void onFinished(AlResult<RankingListResult> result) {
                            if (result.success()) {
                                // On success the parsed descriptors are passed on with code 0. On
                                // failure a fresh empty list is given with code 3, so that path
                                // never hands out null.
                                c.onFinished(0, result.message(), result.data().descriptors);
                            } else {
                                c.onFinished(3, result.message(), new ArrayList<ChartDescriptor>());
                            }
                        }
                    });
        } catch (JSONException e) {
            // Both exception types give the same localized decode-error message with code 5,
            // delivered before any request is made.
            c.onFinished(5, Res.getString(Res.string("m4399_ope_game_service_error_decode")), new ArrayList<ChartDescriptor>());
        } catch (GeneralSecurityException e) {
            c.onFinished(5, Res.getString(Res.string("m4399_ope_game_service_error_decode")), new ArrayList<ChartDescriptor>());
        }
    }

    /**
     * 获取指定用户游戏中的角色信息
     */
    public void getRoleList(String rankingId, final AlListener<List<RoleInfo2>> c) {
        try {
            // Adds the uid and the requested ranking id to the common identity fields.
            String str = new JSONObject()
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("uid", ProviderHub.getInstance().getUserModel().uid)
                    .put("state", ProviderHub.getInstance().getUserModel().state)
                    .put("ranking_id", rankingId)
                    .toString();
            Request.post()
                    .api(roleListUrl)
                    .body(GameCipherService.instance.encryptParams(str))
                    .execute(RoleListModel.class, new AlListener<RoleListModel>() {
                        @Override
                        public void onFinished(AlResult<RoleListModel> result) {
                            if (result.success()) {
                                // The parsed role model itself is passed as the result data with
                                // the OK code.
                                c.onFinished(new AlResult<List<RoleInfo2>>(
                                        AlResult.OK, result.data()));
                            } else {
                                // On failure the server message is kept and an empty list is
                                // substituted, with code 3 and success false.
                                c.onFinished(new AlResult<List<RoleInfo2>>(
                                        3, false,
                                        result.message(), new ArrayList<RoleInfo2>()));
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            // Exceptions here are printed and then reported as an AlResult with code 5, success
            // false and an empty list.
            c.onFinished(new AlResult<List<RoleInfo2>>(
                    5, false, Res.string("m4399_ope_game_service_error_decode"),
                    new ArrayList<RoleInfo2>()));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // For cipher failures the exception's own text becomes the message.
            c.onFinished(new AlResult<List<RoleInfo2>>(
                    5, false, e.toString(),
                    new ArrayList<RoleInfo2>()));
        }
    }

    /**
     * 修改角色分数
     */
    public void updateScore(String rankingId, int serverId, String roleId,
                            String roleName, String roleAvatar, float score, final OpeDataListener<Boolean> openDataListener) {
        try {
            // A click event carrying only the ranking id is reported before the payload is built,
            // so it is sent even if encryption later throws.
            JSONObject json=new JSONObject();
            json.put("ranking_id", rankingId);
            ClickEventReporter.reportEventWithExtend(145,json.toString());
            // Full payload: the identity fields plus server id, role id, role name, avatar and the
            // new score.
            String x = new JSONObject()
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("uid", ProviderHub.getInstance().getUserModel().uid)
                    .put("state", ProviderHub.getInstance().getUserModel().state)
                    .put("ranking_id", rankingId)
                    .put("server_id", serverId)
                    .put("role_id", roleId)
                    .put("role_name", roleName)
                    .put("role_avatar", roleAvatar)
                    .put("score", score)
                    .toString();
            Request.post()
                    .api(updateUrl)
                    .body(GameCipherService.instance.encryptParams(x))
                    .execute(JSONModel.class, new AlListener<JSONModel>() {
                        @Override
                        public void onFinished(AlResult<JSONModel> result) {
                            // Both a successful result and a result code of 200 are required;
                            // anything else is reported as code 3 with false.
                            if (result.success() && result.code()==200) {
                                // success() is already true on this branch, so the data delivered
                                // here is always true.
                                openDataListener.onFinished(0, result.message(), result.success());
                            } else {
                                openDataListener.onFinished(3, result.message(), false);
                            }
                        }
                    });
        } catch (JSONException e) {
            openDataListener.onFinished(5, Res.getString(Res.string("m4399_ope_game_service_error_decode")), false);
        } catch (GeneralSecurityException e) {
            openDataListener.onFinished(5, Res.getString(Res.string("m4399_ope_game_service_error_decode")), false);
        }
    }

    /**
     * 角色周围一圈的排名
     */
    public void getAroundRanking(String rankingId, int serverId, String roleId, int ahead, int aback, final OpeDataListener<List<ChartItem>> openDataListener) {
        try {
            // Reports its own event id before the request, the same way the other ranking reads
            // do.
            JSONObject json=new JSONObject();
            json.put("ranking_id", rankingId);
            ClickEventReporter.reportEventWithExtend(147,json.toString());
            // ahead and aback are forwarded unchecked, alongside the server and role identity.
            String x = new JSONObject()
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("uid", ProviderHub.getInstance().getUserModel().uid)
                    .put("state", ProviderHub.getInstance().getUserModel().state)
                    .put("ranking_id", rankingId)
                    .put("server_id", serverId)
                    .put("role_id", roleId)
                    .put("ahead", ahead)
                    .put("aback", aback)
                    .toString();
            Request.post()
                    .api(aroundUrl)
                    .body(GameCipherService.instance.encryptParams(x))
                    .execute(RankingItemsResult.class, new AlListener<RankingItemsResult>() {
                        @Override
                        public void onFinished(AlResult<RankingItemsResult> result) {
                            if (result.success()) {
                                // The around and range queries parse into the same items model and
                                // share this mapping: code 0 with the items, or code 3 with an
                                // empty list.
                                openDataListener.onFinished(0, result.message(), result.data().items);
                            } else {
                                openDataListener.onFinished(3, result.message(), new ArrayList<ChartItem>());
                            }
                        }
                    });
        } catch (JSONException e) {
            openDataListener.onFinished(5, Res.getString(Res.string("m4399_ope_game_service_error_decode")), new ArrayList<ChartItem>());
        } catch (GeneralSecurityException e) {
            openDataListener.onFinished(5, Res.getString(Res.string("m4399_ope_game_service_error_decode")), new ArrayList<ChartItem>());
        }
    }

    /**
     * 根据起始到结尾获取排行榜列表
     */
    public void getRankingRange(String rankingId, int serverId, int start, int stop, final OpeDataListener<List<ChartItem>> openDataListener) {
        try {
            JSONObject json=new JSONObject();
            json.put("ranking_id", rankingId);
            ClickEventReporter.reportEventWithExtend(146,json.toString());
            // start and stop are forwarded as given; no ordering or bounds check happens here.
            String x = new JSONObject()
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("uid", ProviderHub.getInstance().getUserModel().uid)
                    .put("state", ProviderHub.getInstance().getUserModel().state)
                    .put("ranking_id", rankingId)
                    .put("server_id", serverId)
                    .put("start", start)
                    .put("stop", stop)
                    .toString();
            Request.post()
                    .api(rangeUrl)
                    .body(GameCipherService.instance.encryptParams(x))
                    .execute(RankingItemsResult.class, new AlListener<RankingItemsResult>() {
                        @Override
                        public void onFinished(AlResult<RankingItemsResult> result) {
                            if (result.success()) {
                                openDataListener.onFinished(0, result.message(), result.data().items);
                            } else {
                                openDataListener.onFinished(3, result.message(), new ArrayList<ChartItem>());
                            }
                        }
                    });
        } catch (JSONException e) {
            // Same synchronous decode-error path as the other methods, with an empty list as the
            // data.
            openDataListener.onFinished(5, Res.getString(Res.string("m4399_ope_game_service_error_decode")), new ArrayList<ChartItem>());
        } catch (GeneralSecurityException e) {
            openDataListener.onFinished(5, Res.getString(Res.string("m4399_ope_game_service_error_decode")), new ArrayList<ChartItem>());
        }
    }
}
