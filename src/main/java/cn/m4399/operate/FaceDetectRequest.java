/*
 * Posts a face-comparison request. It starts from the verifier's params map, adds the client and
 * order fields and the current time in milliseconds, and sends them to the face detector endpoint;
 * the reply is parsed into FaceVerifyArgs and passed to the callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

public class FaceDetectRequest {
    private static final String INDEX_PATH = "/index.html";

    // 服务器发起用户人像比对
    public void requestFaceDetect(FvClient client,
                                  FaceVerifyOrder order,
                                  AlListener<FaceVerifyArgs> callback) {
        ChainedMap<String, String> data = FaceVerifier.getInstance().copyParams();
        data.chain("platform", String.valueOf(client.platform))
                .chain("appid", client.id)
                .chain("group", client.group)
                .chain("uid", order.uid)
                .chain("orderNo", order.orderNo)
                .chain("passthrogh", order.getPassthrough())
                .chain("time", String.valueOf(System.currentTimeMillis()));

        // INDEX_PATH is appended to the base endpoint path.
        Request.post().api("https://service.gamesdk.example/facedetector" + INDEX_PATH)
                .body(data)
                .execute(FaceVerifyArgs.class, callback);

    }
}
