/*
 * Queries the server for a face-verification status and turns the reply into a FaceVerifyInfo for
 * the caller. queryStatus merges the shared request parameters with the user state, key and type,
 * posts them, and on success parses the JSON into an info object seeded from the Key's type and
 * title. On failure the caller's listener is never called; a warning dialog offers only a quit
 * button that force-quits the game. Key supplies the numeric status types that FaceVerifyInfo and
 * FVBaseDialog compare against.
 */
package cn.m4399.operate.fv;

import android.content.DialogInterface;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

public class FVStatusProvider {
    private static final String FACE_DETECT_URL = "https://api.example/openapiv2/faceDetect-index.html";

    /**
     * key must be the name of a Key constant, since Key.valueOf throws for any other string;
     * dialog may be null and, if given, is dismissed after either outcome.
     */
    public static void queryStatus(final DialogInterface dialog, final String key, String type, final AlListener<FaceVerifyInfo> listener) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("key", key);
        params.put("type", type);

        Request.post()
                .api(FACE_DETECT_URL)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        FaceVerifyInfo info = new FaceVerifyInfo(Key.valueOf(key).type(), Key.valueOf(key).title());
                        if (result.success()) {
                            info.parseInfo(result.data().json());
                            listener.onFinished(new AlResult<>(AlResult.OK, info));
                        } else {
                            new ConfirmDialog(
                                    ProviderHub.getInstance().getActivity(),
                                    new AbsDialog.Builder()
                                            .title(Res.string("m4399_ope_warning"))
                                            .positiveButton(Res.string("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    App.forceQuit(ProviderHub.getInstance().getActivity());
                                                }
                                            }),
                                    Res.string("m4399_ope_anti_error")
                            ).show();
                        }

                        // Dismissal comes after the listener call or the warning dialog, on both
                        // paths.
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Each constant carries a lower-case string identical to its name.
     */
    public enum Type {
        login("login"),
        play("play"),
        pay("pay"),
        setting("setting");

        public final String type;

        Type(String type) {
            this.type = type;
        }
    }

    /**
     * 实名验证结果类型
     */
    public enum Key {
        /**
         * type() codes run 0 to 3 in declaration order: maintain 0, success 1, fail 2, limit 3;
         * title() reads a localized string resource on each call.
         */
        maintain("maintain") {
            @Override
            public String title() {
                return Res.getString(Res.string("m4399_ope_fv_status_maintain"));
            }

            @Override
            public int type() {
                return 0;
            }
        },
        success("success") {
            @Override
            public String title() {
                return Res.getString(Res.string("m4399_ope_fv_status_success"));
            }

            @Override
            public int type() {
                return 1;
            }
        },
        fail("fail") {
            @Override
            public String title() {
                return Res.getString(Res.string("m4399_ope_fv_status_fail"));
            }

            @Override
            public int type() {
                return 2;
            }
        },
        limit("limit") {
            @Override
            public String title() {
                return Res.getString(Res.string("m4399_ope_fv_status_limit"));
            }

            @Override
            public int type() {
                return 3;
            }
        };

        /**
         * Equal to the constant's name; queryStatus looks constants up by name with valueOf, not
         * by this field.
         */
        final String key;

        Key(String key) {
            this.key = key;
        }

        public abstract String title();

        public abstract int type();
    }
}
