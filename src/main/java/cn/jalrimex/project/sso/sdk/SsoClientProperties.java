/*
 * Carries what an SSO client is set up with: the app's id and secret, the server's base URL and an
 * optional mock user. Each field is a plain bean property with no default and no check, so each
 * stays null until set.
 */
package cn.jalrimex.project.sso.sdk;

import cn.jalrimex.project.sso.sdk.bean.User;

/**
 * Bound from jalrimex.sso.* by Config.
 */
public class SsoClientProperties {
    private String appId;
    private String appSecret;
    private String baseUrl;
    /**
     * Null unless mock settings are given; MockSsoClientTest shows that a null mock still yields a
     * default user. Being a User, it takes the same five fields.
     */
    private Mock mock;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Mock getMock() {
        return mock;
    }

    public void setMock(Mock mock) {
        this.mock = mock;
    }

    /**
     * The user MockSsoClient answers with; jalrimex.sso.mock.avatar is also the file getAvatar
     * reads.
     */
    public static class Mock extends User {}
}
