/*
 * Posts a signed liveness-check request: form parameters come from client fields plus validity and
 * sequence, a signature is built with the client secret and a millisecond timestamp, and the
 * parsed JSON reply goes to the caller's listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * 调用活体检测后台接口
 */
class FaceCheckApi
{
	private static final String API_CHECK_PATH = "/api-check.html";

	/**
	 * 请求活体检测结果
	 *
	 * @param client   客户端参数（如 secret）
	 * @param sequence 作为 uid 提交的标识
	 * @param callback 网络回调
	 */
	public void requestFaceCheck(FvClient client, String sequence, int validity,
			AlListener<JSONModel> callback)
	{
		ChainedMap<String, String> params = new ChainedMap<String, String>();
		params.chain("platform", String.valueOf(client.platform))
				.chain("group", client.group)
				.chain("appid", client.id)
				.chain("validity", String.valueOf(validity))
				.chain("uid", sequence);

		String currentMills = String.valueOf(System.currentTimeMillis());
		// The chain argument is evaluated before chain runs, so the signature covers only the five
		// earlier params; sign and time are added afterwards, with time carrying the same
		// timestamp string.
		params.chain("sign", SignedParams.sign(API_CHECK_PATH, params, client.secret, currentMills))
				.chain("time", currentMills);

		Request.post().api("https://service.4399api.com/facedetector/api-check.html")
				.body(params).execute(JSONModel.class, callback);
	}
}
