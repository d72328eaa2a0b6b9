/*
 * Exercises MockSsoClient without any network. getUserInfo is expected to return the Mock
 * settings, or fixed defaults when mock is null. getAvatar is expected to return the bytes of the
 * file named by mock.avatar. Each case builds a new client through client(mock), so later changes
 * to the shared Mock object are only seen through a freshly made client.
 */
package cn.jalrimex.project.sso.sdk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.jalrimex.project.sso.sdk.bean.User;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MockSsoClientTest {
    private static MockSsoClient client(SsoClientProperties.Mock mock) {
        SsoClientProperties properties = new SsoClientProperties();
        properties.setMock(mock);
        return new MockSsoClient(properties);
    }

    @Test
    void userFromDefaultsAndSettings() {
        // A null mock must not fail; every field then comes from built-in defaults.
        User user = client(null).getUserInfo("code");
        assertThat(user.getId()).isEqualTo(1);
        assertThat(user.getUsername()).isEqualTo("test");
        assertThat(user.getAvatar()).isEqualTo("avatarToken");
        assertThat(user.getRoles()).containsExactly("test");
        assertThat(user.getPermissions()).containsExactly("test");

        SsoClientProperties.Mock mock = new SsoClientProperties.Mock();
        mock.setId(7);
        mock.setUsername("alice");
        mock.setRoles(List.of("admin"));
        mock.setPermissions(List.of("user:read"));
        user = client(mock).getUserInfo("code");
        assertThat(user.getId()).isEqualTo(7);
        assertThat(user.getUsername()).isEqualTo("alice");
        assertThat(user.getRoles()).containsExactly("admin");
        assertThat(user.getPermissions()).containsExactly("user:read");

        mock.setAvatar("");
        // An empty avatar setting is expected back as null, not as the empty string.
        assertThat(client(mock).getUserInfo("code").getAvatar()).isNull();
    }

    @Test
    void avatarIsTheFileAtMockAvatar(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("avatar.png"), new byte[] {1, 2, 3});
        SsoClientProperties.Mock mock = new SsoClientProperties.Mock();
        mock.setAvatar(file.toString());
        // The token stays "avatarToken" in every call while the expected bytes follow mock.avatar,
        // so the configured path is what picks the file.
        assertThat(client(mock).getAvatar("avatarToken")).containsExactly(1, 2, 3);
        mock.setAvatar(dir.resolve("missing.png").toString());
        // A missing file here, and a directory below, are both expected to give an empty array
        // rather than an exception.
        assertThat(client(mock).getAvatar("avatarToken")).isEmpty();
        mock.setAvatar(dir.toString());
        assertThat(client(mock).getAvatar("avatarToken")).isEmpty();
    }

    @Test
    void nullCodeOrTokenIsRefused() {
        // Null is refused even with default settings, so callers have to supply a code and a
        // token.
        assertThatThrownBy(() -> client(null).getUserInfo(null)).isInstanceOf(NullPointerException.class);
        assertThatThrownBy(() -> client(null).getAvatar(null)).isInstanceOf(NullPointerException.class);
    }
}
