/*
 * Starts Spring Boot without a web server and takes the SsoClient bean that Config provides. The
 * context is opened in try-with-resources, so it closes once the loop ends. Auth codes are the
 * non-option arguments, so arguments starting with -- act as settings, not codes.
 */
package cn.jalrimex.project.sso.sdk.example;

import cn.jalrimex.project.sso.sdk.SsoClient;
import cn.jalrimex.project.sso.sdk.bean.User;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A host application: prints the user and the avatar's size for each auth code it is given.
 */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        try (ConfigurableApplicationContext context =
                new SpringApplicationBuilder(ExampleApplication.class).web(WebApplicationType.NONE).run(args)) {
            SsoClient ssoClient = context.getBean(SsoClient.class);
            // With no non-option arguments the loop does nothing, and the application just starts
            // and stops.
            for (String authCode : context.getBean(ApplicationArguments.class).getNonOptionArgs()) {
                User user = ssoClient.getUserInfo(authCode);
                System.out.println(user + ", avatar: " + ssoClient.getAvatar(user.getAvatar()).length + " bytes");
            }
        }
    }
}
