/*
 * Takes the drawable id from the src attribute of the login loading tag, with a default icon while
 * no id is set.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;

class LoadingIconStyle extends ResParser
{
	int iconResId;

	@Override
	boolean acceptTag(int id)
	{
		return Res.id("ct_account_login_loading") == id;
	}

	@Override
	void onAttribute(String attr, String value, int resId)
	{
		if ("src".equals(attr))
		{
			iconResId = resId;
		}

		if (iconResId == 0)
		{
			iconResId = Res.drawable("ct_account_login_loading_icon");
		}
	}
}
