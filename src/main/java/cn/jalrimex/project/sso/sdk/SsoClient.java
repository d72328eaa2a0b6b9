/*
 * Contract for looking up a user by auth code and fetching avatar bytes.
 */
package cn.jalrimex.project.sso.sdk;

import cn.jalrimex.project.sso.sdk.bean.User;

public interface SsoClient {
    User getUserInfo(String authCode);

    byte[] getAvatar(String avatarToken);
}
