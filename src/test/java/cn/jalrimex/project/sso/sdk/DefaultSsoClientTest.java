/*
 * Runs DefaultSsoClient against SsoServer instances on free local ports. Each test checks the
 * client's results and also the exact order of requests each server records. The server helper
 * loads stubs/sso-server.json, overrides the port and the token lifetimes, and keeps every server
 * it starts so that stopServers can shut them all after each test. client gives each client the
 * demo-app credentials, which the sample settings have to match for getToken to succeed.
 */
package cn.jalrimex.project.sso.sdk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.jalrimex.project.sso.sdk.bean.User;
import cn.jalrimex.project.sso.server.SsoServer;
import cn.jalrimex.springboot.starter.http.exception.HttpException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefaultSsoClientTest {
    private static final String GET_TOKEN = "POST /auth/getToken";
    private static final String REFRESH_TOKEN = "POST /auth/refreshToken";
    private static final String USER_INFO = "POST /oauth/getUserInfo";
    /**
     * Thirty days in seconds: 30 × 24 × 3600 = 2592000.
     */
    private static final int THIRTY_DAYS = 2592000;
    private final List<SsoServer> servers = new ArrayList<>();

    /** The stand-in with the sample settings, on a free port, with these token lifetimes in seconds. */
    private SsoServer server(int expire, int refreshExpire) throws IOException {
        ObjectNode settings = (ObjectNode) new ObjectMapper().readTree(new File("stubs/sso-server.json"));
        // Port 0 lets the system pick a free port, so several servers can run at once; baseUrl
        // then reports the port actually bound.
        settings.put("port", 0).put("expire", expire).put("refreshExpire", refreshExpire);
        servers.add(new SsoServer(settings, Path.of("stubs")));
        return servers.get(servers.size() - 1);
    }

    private static DefaultSsoClient client(SsoServer server) {
        SsoClientProperties properties = new SsoClientProperties();
        properties.setAppId("demo-app");
        properties.setAppSecret("demo-secret");
        properties.setBaseUrl(server.baseUrl());
        return new DefaultSsoClient(properties);
    }

    @AfterEach
    void stopServers() {
        // This includes servers created partway through a test, so none keeps its port or
        // dispatcher running into the next test.
        servers.forEach(SsoServer::stop);
    }

    @Test
    void userAndAvatarWithOneToken() throws Exception {
        SsoServer server = server(7200, THIRTY_DAYS);
        DefaultSsoClient client = client(server);
        User user = client.getUserInfo("demo-code");
        assertThat(user.getUsername()).isEqualTo("alice");
        assertThat(user.getRoles()).containsExactly("admin");
        assertThat(client.getAvatar(user.getAvatar())).isEqualTo(Files.readAllBytes(Path.of("stubs/avatar.png")));
        // There is only one getToken before both oauth calls, so the token from the first call is
        // expected to be reused.
        assertThat(server.requests).containsExactly(GET_TOKEN, USER_INFO, "GET /oauth/getAvatar");
    }

    @Test
    void expiredTokensAreRenewed() throws Exception {
        // An expired access token is refreshed while the 30-day refresh token is valid.
        SsoServer server = server(0, THIRTY_DAYS);
        DefaultSsoClient client = client(server);
        client.getUserInfo("demo-code");
        // expire 0 makes the access token stale at once, so this second call is expected to
        // refresh first; the 30-day refresh token is accepted.
        client.getUserInfo("demo-code");
        assertThat(server.requests).containsExactly(GET_TOKEN, USER_INFO, REFRESH_TOKEN, USER_INFO);

        // A refresh token that the server refuses leads to a new token.
        SsoServer other = server(0, THIRTY_DAYS);
        // The new server never issued the client's refresh token, so it answers the refresh with
        // envelope code 401 and the client is expected to fall back to getToken.
        client.setBaseUrl(other.baseUrl());
        client.getUserInfo("demo-code");
        assertThat(other.requests).containsExactly(REFRESH_TOKEN, GET_TOKEN, USER_INFO);

        // So does an expired refresh token.
        server = server(0, 0);
        client = client(server);
        client.getUserInfo("demo-code");
        // With refreshExpire 0 the refresh token is stale as well, so the second call goes
        // straight to getToken without trying a refresh.
        client.getUserInfo("demo-code");
        assertThat(server.requests).containsExactly(GET_TOKEN, USER_INFO, GET_TOKEN, USER_INFO);
    }

    @Test
    void errorEnvelopeAndHttpErrorReachTheCaller() throws Exception {
        DefaultSsoClient client = client(server(7200, THIRTY_DAYS));
        // In SsoServer, an auth code with no entry under users gets HTTP 200 carrying envelope
        // code 404, while an avatar token with no entry under avatars gets a bare HTTP 404. The
        // test expects both cases to reach the caller as HttpException.
        assertThatThrownBy(() -> client.getUserInfo("unknown")).isInstanceOf(HttpException.class);
        assertThatThrownBy(() -> client.getAvatar("unknown")).isInstanceOf(HttpException.class);
    }
}
