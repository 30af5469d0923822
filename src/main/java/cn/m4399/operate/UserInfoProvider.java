package cn.m4399.operate;

import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;

/**
 * A provider to provide the user information.
 */
public class UserInfoProvider {

  /**
   * Get user information, the user should be logged in first.
   *
   * @return User information.
   */
  public static PtUser currentUser() {
    // A user who is not valid gets an empty PtUser rather than null.
    if (ProviderHub.getInstance().isUserValid()) {
      AccountInfo.ProtocolInfo protocolInfo = ProviderHub.getInstance().getConfigData().protocolInfo;
      UserModel userModel = ProviderHub.getInstance().getUserModel();

      // The avatar url is rewritten with the configured pattern; this assumes the avatar, pattern
      // and replacement are all non-null.
      String avatar = userModel.avatar.replace(protocolInfo.avatarPattern, protocolInfo.avatarReplacement);
      return new PtUser(userModel.uid, userModel.nick, avatar);
    }

    return new PtUser();
  }
}
