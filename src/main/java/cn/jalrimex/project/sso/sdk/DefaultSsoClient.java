/*
 * Calls an SSO server over HTTP for user details and avatar bytes, sending an application access
 * token in the Token header of each call. getAccessToken keeps one cached Token and reuses it
 * until it expires. It then renews the token under the instance lock, first by refresh and
 * otherwise by a fresh appId/appSecret login. Each response passes through check() on the HTTP
 * reply, and again on the parsed result envelope, before its data is taken.
 */
package cn.jalrimex.project.sso.sdk;

import cn.jalrimex.project.sso.sdk.bean.User;
import cn.jalrimex.springboot.starter.http.HttpRequest;
import cn.jalrimex.springboot.starter.http.exception.HttpException;

import java.util.Collections;
import java.util.HashMap;

import org.apache.hc.core5.http.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSsoClient implements SsoClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSsoClient.class);

    /**
     * Read only when logging in; either credential stays null if neither constructor supplied it.
     */
    private String appId;
    private String appSecret;
    /**
     * Joined to the path constants by plain string concatenation, so a trailing slash here gives a
     * double slash in every URL.
     */
    private String baseUrl = "https://www.sso-host.example/sso-server/api";
    private static final String URL_GET_TOKEN = "/auth/getToken";
    private static final String URL_REFRESH_TOKEN = "/auth/refreshToken";
    private static final String URL_GET_USER_INFO = "/oauth/getUserInfo";
    private static final String URL_GET_AVATAR = "/oauth/getAvatar";
    /**
     * Volatile so the unlocked fast path in getAccessToken sees a token that was assigned inside
     * the synchronized block.
     */
    private volatile Token token;

    /**
     * Keeps the built-in baseUrl.
     */
    public DefaultSsoClient(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * A null properties object, or any null value in it, leaves the matching default in place.
     */
    public DefaultSsoClient(SsoClientProperties ssoClientProperties) {
        if (ssoClientProperties == null) {
            return;
        }
        String appId = ssoClientProperties.getAppId();
        if (appId != null) {
            this.appId = appId;
        }
        String appSecret = ssoClientProperties.getAppSecret();
        if (appSecret != null) {
            this.appSecret = appSecret;
        }
        String baseUrl = ssoClientProperties.getBaseUrl();
        if (baseUrl != null) {
            this.baseUrl = baseUrl;
        }
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public User getUserInfo(String authCode) {
        LOGGER.info("ssoClient.getUserInfo params: {}", authCode);
        // Fetching the access token comes first and may itself trigger a login or refresh request
        // before the authCode is posted.
        User user =
                HttpRequest.post(baseUrl + URL_GET_USER_INFO)
                        .header("Token", getAccessToken())
                        .content(Collections.singletonMap("authCode", authCode))
                        .execute()
                        .check()
                        .asResult(User.class)
                        .check()
                        .getData();
        LOGGER.info("ssoClient.getUserInfo result: {}", user);
        return user;
    }

    @Override
    public byte[] getAvatar(String avatarToken) {
        LOGGER.info("ssoClient.getAvatar params: {}", avatarToken);
        // Sends the avatar token as a query parameter and asks for raw octet-stream bytes rather
        // than a result envelope.
        byte[] avatarBytes =
                HttpRequest.get(baseUrl + URL_GET_AVATAR)
                        .header("Token", getAccessToken())
                        .header("Accept", ContentType.APPLICATION_OCTET_STREAM.getMimeType())
                        .param("token", avatarToken)
                        .execute()
                        .check()
                        .asByteArray();
        // Logs only the byte count, not the image.
        LOGGER.info("ssoClient.getAvatar result: {}", avatarBytes.length);
        return avatarBytes;
    }

    private Token getToken() {
        LOGGER.info("ssoClient.getToken");
        // Reached only while getAccessToken holds the instance lock, so concurrent callers cause a
        // single login.
        Token token =
                HttpRequest.post(baseUrl + URL_GET_TOKEN)
                        .content(
                                new HashMap<String, String>() {
                                    {
                                        put("appId", appId);
                                        put("appSecret", appSecret);
                                    }
                                })
                        .execute()
                        .check()
                        .asResult(Token.class)
                        .check()
                        .getData();
        LOGGER.info("ssoClient.getToken result: {}", token);
        return token;
    }

    private Token refreshToken() {
        LOGGER.info("ssoClient.refreshToken");
        // Dereferences the current token, which getAccessToken guarantees is non-null whenever it
        // chooses to refresh.
        Token token =
                HttpRequest.post(baseUrl + URL_REFRESH_TOKEN)
                        .header("Token", this.token.getRefreshToken())
                        .execute()
                        .check()
                        .asResult(Token.class)
                        .check()
                        .getData();
        LOGGER.info("ssoClient.refreshToken result: {}", token);
        return token;
    }

    /**
     * If the fast check sees an expired token, the locked check runs again because another thread
     * may have renewed it meanwhile. Both checks use the same now, taken before waiting on the
     * lock.
     */
    private String getAccessToken() {
        long now = System.currentTimeMillis();
        // 未过期
        if (token != null && token.getExpire() > now) {
            return token.getAccessToken();
        }
        // 过期，并且不是并发
        synchronized (this) {
            // double check
            // 未过期
            if (token != null && token.getExpire() > now) {
                return token.getAccessToken();
            }
            // A null token means no login has happened yet, so refreshing is impossible.
            if (token == null) {
                token = getToken();
            } else {
                // 刷新令牌是否未过期
                if (token.getRefreshExpire() > now) {
                    try {
                        // 刷新
                        token = refreshToken();
                    } catch (HttpException e) {
                        LOGGER.error("sso刷新Token失败: {}", e.getMessage());
                        token = getToken();
                    }
                } else {
                    token = getToken();
                }
            }
            // If getToken throws, the field keeps its previous value and the exception reaches the
            // caller of getUserInfo or getAvatar.
            return token.getAccessToken();
        }
    }

    /**
     * Holds the server's lifetimes converted to milliseconds and turns them into absolute
     * deadlines from createTime.
     */
    private static class Token {
        /**
         * Set when the object is built during response parsing, so lifetimes count from local
         * receipt rather than from server issue time.
         */
        private long createTime = System.currentTimeMillis();
        private String accessToken;
        private long expire;
        private String refreshToken;
        private long refreshExpire;

        public Token() {}

        private String getAccessToken() {
            return accessToken;
        }

        /**
         * Absolute epoch milliseconds; for example, an expire of 7200 gives createTime +
         * 7,200,000.
         */
        public long getExpire() {
            return createTime + expire;
        }

        private String getRefreshToken() {
            return refreshToken;
        }

        public long getRefreshExpire() {
            return createTime + refreshExpire;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        /**
         * A null value gives 0, so the token counts as expired at once and the next call renews
         * it.
         */
        public void setExpire(Integer expire) {
            this.expire = expire == null ? 0 : expire * 1000L;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public void setRefreshExpire(Integer refreshExpire) {
            // Multiplies as a long, so large second counts cannot overflow int. A null value makes
            // the refresh deadline equal createTime, so the next renewal skips refresh and logs in
            // again.
            this.refreshExpire = refreshExpire == null ? 0 : refreshExpire * 1000L;
        }

        // 令牌值不输出，避免写入日志
        @Override
        public String toString() {
            return "Token{"
                    + "createTime="
                    + createTime
                    + ", accessToken='"
                    + (accessToken == null ? null : "******")
                    + '\''
                    + ", expire="
                    + expire
                    + ", refreshToken='"
                    + (refreshToken == null ? null : "******")
                    + '\''
                    + ", refreshExpire="
                    + refreshExpire
                    + '}';
        }
    }
}
