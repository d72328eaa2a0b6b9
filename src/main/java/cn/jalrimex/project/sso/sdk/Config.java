/*
 * Binds the jalrimex.sso.* properties into one SsoClientProperties bean and builds the SsoClient
 * from it. The mock client is used when the mock flag is on; otherwise the HTTP client is used.
 */
package cn.jalrimex.project.sso.sdk;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class Config {
    /**
     * Both client beans receive this instance. Any property left unset stays null here, and each
     * client then keeps its own default.
     */
    @Bean
    @ConfigurationProperties("jalrimex.sso")
    public SsoClientProperties ssoClientProperties() {
        return new SsoClientProperties();
    }

    /**
     * Registered only when jalrimex.sso.mock.enable has the value true. If the property is missing
     * or has any other value, this bean is left out and the HTTP client applies.
     */
    @Bean
    @ConditionalOnProperty(name = "jalrimex.sso.mock.enable", havingValue = "true")
    public SsoClient mockSsoClient(SsoClientProperties ssoClientProperties) {
        return new MockSsoClient(ssoClientProperties);
    }

    /**
     * Skipped whenever any SsoClient bean already exists, so setting jalrimex.sso.mock.enable=true
     * swaps this HTTP client for the mock.
     */
    @Bean
    @ConditionalOnMissingBean(SsoClient.class)
    public SsoClient defaultSsoClient(SsoClientProperties ssoClientProperties) {
        return new DefaultSsoClient(ssoClientProperties);
    }
}
