/*
 * Holds one user's id, name, avatar token, roles and permissions as mutable bean properties, with
 * a toString for printing. The setters keep the lists they are given, so a list passed in as
 * List.of comes back unmodifiable from its getter.
 */
package cn.jalrimex.project.sso.sdk.bean;

import java.util.List;

/**
 * The signed-in user as the SSO server returns it.
 */
public class User {
    private Integer id;
    private String username;
    /**
     * Not image data: the tests and ExampleApplication pass this value to SsoClient.getAvatar to
     * fetch the bytes.
     */
    private String avatar;
    private List<String> roles;
    private List<String> permissions;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public String toString() {
        // Strings sit in single quotes, so a null name prints as 'null'; the mock defaults give
        // User{id=1, username='test', avatar='avatarToken', roles=[test], permissions=[test]}.
        return "User{id=" + id + ", username='" + username + "', avatar='" + avatar + "', roles=" + roles
                + ", permissions=" + permissions + '}';
    }
}
