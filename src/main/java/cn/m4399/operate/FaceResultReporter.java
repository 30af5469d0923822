/*
 * Posts a face verification outcome to the result endpoint. It combines the verifier's copied base
 * parameters with the client, user and agreement ids and the result fields, then passes the parsed
 * JSON reply to the caller's listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

class FaceResultReporter {
    private static final String RESULT_PATH = "/index-result.html";

    public static void submitResult(FaceVerifyResult result, FvClient client,
                                    FaceVerifyArgs args, AlListener<JSONModel> listener) {
        // The copied base parameters travel with every report, and the fields below are chained
        // onto that same map.
        ChainedMap<String, String> params = FaceVerifier.getInstance().copyParams();
        // isSuccess is sent here as "1" or "0", unlike the "true"/"false" text that toChainedMap
        // produces.
        params.chain("platform", String.valueOf(client.platform))
                .chain("appid", client.id)
                .chain("group", client.group)
                .chain("uid", args.openApiUserId)
                .chain("orderNo", args.agreementNo)
                .chain("isSuccess", result.isSuccess() ? "1" : "0")
                .chain("liveRate", result.liveRate)
                .chain("similarity", result.similarity)
                .chain("error_domain", result.errorDomain)
                .chain("error_code", result.errorCode)
                .chain("error_desc", result.errorDesc)
                .chain("error_reason", result.errorReason);
        Request.post()
                .api("https://service.api.example/facedetector/index-result.html")
                .body(params)
                .execute(JSONModel.class, listener);
    }
}
