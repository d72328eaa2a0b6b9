/*
 * Checks which SsoClient bean Config provides. With no properties the context holds a
 * DefaultSsoClient. With jalrimex.sso.mock.enable=true it holds a MockSsoClient whose user name is
 * bound from jalrimex.sso.mock.username.
 */
package cn.jalrimex.project.sso.sdk;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class ConfigTest {
    // Spring Boot's own ConfigurationPropertiesAutoConfiguration binds the properties in an application.
    private final ApplicationContextRunner runner =
            new ApplicationContextRunner()
                    .withConfiguration(
                            AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class, Config.class));

    @Test
    void httpClientByDefaultAndMockWhenEnabled() {
        // Only the bean's type is checked here and no request is sent, so this run sets no base
        // URL or credentials.
        runner.run(
                context -> assertThat(context).getBean(SsoClient.class).isInstanceOf(DefaultSsoClient.class));
        runner.withPropertyValues("jalrimex.sso.mock.enable=true", "jalrimex.sso.mock.username=alice")
                .run(
                        context -> {
                            assertThat(context).getBean(SsoClient.class).isInstanceOf(MockSsoClient.class);
                            // The mock client answers with the user bound from
                            // jalrimex.sso.mock.*, so the name is 'alice' rather than the default
                            // 'test' seen in MockSsoClientTest.
                            assertThat(context.getBean(SsoClient.class).getUserInfo("code").getUsername())
                                    .isEqualTo("alice");
                        });
    }
}
