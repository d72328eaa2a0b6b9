/*
 * Serves user details and avatar bytes without any network call. getUserInfo overlays configured
 * mock values on fixed defaults, and getAvatar reads the file whose path is held in mock.avatar.
 * The same avatar setting plays two roles: an empty value clears the user's avatar, and a file
 * path supplies the bytes.
 */
package cn.jalrimex.project.sso.sdk;

import cn.jalrimex.commons.exception.ServiceException;
import cn.jalrimex.project.sso.sdk.bean.User;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MockSsoClient implements SsoClient {
    /**
     * Null when no properties are given, in which case every call returns the built-in defaults.
     */
    private SsoClientProperties.Mock mock;

    public MockSsoClient() {}

    public MockSsoClient(SsoClientProperties ssoClientProperties) {
        if (ssoClientProperties == null) {
            return;
        }
        SsoClientProperties.Mock mock = ssoClientProperties.getMock();
        if (mock != null) {
            this.mock = mock;
        }
    }

    @Override
    public User getUserInfo(String authCode) {
        // Rejects null like a real lookup would, although the code's value is never used.
        if (authCode == null) {
            throw new NullPointerException("authCode is null");
        }
        Integer id = 1;
        String username = "test";
        String avatar = "avatarToken";
        List<String> roles = Arrays.asList("test");
        List<String> permissions = Arrays.asList("test");

        if (mock != null) {
            Integer mockId = mock.getId();
            if (mockId != null) {
                id = mockId;
            }
            String mockUsername = mock.getUsername();
            if (mockUsername != null) {
                username = mockUsername;
            }
            String mockAvatar = mock.getAvatar();
            // Only an empty string clears the avatar. Any other value, including a file path,
            // leaves the user's avatar as the fixed avatarToken.
            if ("".equals(mockAvatar)) {
                avatar = null;
            }
            List<String> mockRoles = mock.getRoles();
            if (mockRoles != null) {
                // Copies the configured lists so changes to the returned user do not reach the
                // shared mock settings.
                roles = new ArrayList<>(mockRoles);
            }
            List<String> mockPermissions = mock.getPermissions();
            if (mockPermissions != null) {
                permissions = new ArrayList<>(mockPermissions);
            }
        }

        User user = new User();
        user.setId(id);
        user.setUsername(username);
        user.setAvatar(avatar);
        user.setRoles(roles);
        user.setPermissions(permissions);
        return user;
    }

    @Override
    public byte[] getAvatar(String avatarToken) {
        // The token's content is ignored apart from this null check.
        if (avatarToken == null) {
            throw new NullPointerException("token is null");
        }
        byte[] bytes = new byte[0];
        if (mock != null) {
            String avatar = mock.getAvatar();
            if (avatar != null) {
                Path path = Paths.get(avatar);
                // A missing file, a directory or an unreadable file yields an empty array rather
                // than an error.
                if (Files.exists(path)
                        && !Files.isDirectory(path)
                        && Files.isReadable(path)) {
                    try {
                        bytes = Files.readAllBytes(path);
                    } catch (IOException e) {
                        // Only a failure during the read itself is wrapped and thrown.
                        throw new ServiceException(e);
                    }
                }
            }
        }
        return bytes;
    }
}
