/*
 * Runs the application with WeChat applet and open-platform login enabled against a separate local
 * process started from stubs/WeChatApiStub.java, whose base URL fills every ${stub} placeholder in
 * the properties. startStub launches that process once per JVM, before the context reads its
 * settings. The tests then drive the app like a browser, using java.net.http clients that keep
 * cookies and do not follow redirects, so each Location header is checked and followed by hand.
 * Plain username lookups always fail, and /me reports whichever WeChat user a flow signs in.
 */
package org.syratra.boot.calkin.core.wechat;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.syratra.boot.calkin.core.annotation.EnableSpringSecurityConfig;
import org.syratra.boot.calkin.core.annotation.EnableWebConfig;
import org.syratra.boot.calkin.core.config.AbstractWebSecurityConfigurerAdapter;
import org.syratra.boot.calkin.core.exception.handler.DefaultGlobalExceptionHandler;
import org.syratra.boot.calkin.core.model.wechat.login.resp.AccessTokenResponse;
import org.syratra.boot.calkin.core.security.controller.DefaultLoginController;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.SecurityUtils;
import org.syratra.boot.calkin.core.utils.WeChatLoginApiUtils;
import org.syratra.boot.calkin.core.wechat.login.applet.annotation.EnableWeChatAppletLogin;
import org.syratra.boot.calkin.core.wechat.login.applet.client.WeChatAppletLoginClient;
import org.syratra.boot.calkin.core.wechat.login.applet.client.repository.AccessTokenRepository;
import org.syratra.boot.calkin.core.wechat.login.applet.security.user.AppletUserDetailsService;
import org.syratra.boot.calkin.core.wechat.login.openplatform.annotation.EnableWeChatOpenPlatformLogin;
import org.syratra.boot.calkin.core.wechat.login.openplatform.security.user.OpenPlatformUserDetailsService;

/**
 * 小程序登录、开放平台登录和 WeChatLoginApiUtils, 对着 stubs/WeChatApiStub.java (测试自己启动) 运行
 */
@SpringBootTest(classes = WeChatLoginTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.session.store-type=none", "spring.flyway.enabled=false",
        "wechat.applet.appid=wxa-test",
        "wechat.applet.secret=applet-secret",
        "wechat.applet.code2-session-url=${stub}/sns/jscode2session?appid={appid}&secret={secret}&js_code={code}&grant_type=authorization_code",
        "wechat.applet.access-token-url=${stub}/cgi-bin/token?grant_type=client_credential&appid={appid}&secret={secret}",
        "wechat.open-platform.appid=wx-test",
        "wechat.open-platform.secret=open-secret",
        "wechat.open-platform.qr-connect-url=${stub}/connect/qrconnect?appid={appid}&redirect_uri={redirectUri}&response_type=code&scope={scope}&state={state}#wechat_redirect",
        "wechat.open-platform.access-token-url=${stub}/sns/oauth2/access_token?appid={appid}&secret={secret}&code={code}&grant_type=authorization_code",
        "wechat.open-platform.user-info-url=${stub}/sns/userinfo?access_token={accessToken}&openid={openid}",
        "wechat.appid=wx-test",
        "wechat.secret=open-secret",
        "wechat.accessTokenUrl=${stub}/sns/oauth2/access_token?appid={appid}&secret={secret}&code={code}&grant_type=authorization_code",
        "wechat.refreshTokenUrl=${stub}/sns/oauth2/refresh_token?appid={appid}&grant_type=refresh_token&refresh_token={refreshToken}",
        "wechat.userInfoUrl=${stub}/sns/userinfo?access_token={accessToken}&openid={openid}",
        "wechat.authUrl=${stub}/sns/auth?access_token={accessToken}&openid={openid}"})
class WeChatLoginTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    // Static so one process serves every context built in this JVM and the guard in startStub can
    // see it.
    private static Process stub;
    private static String stubUrl;

    @LocalServerPort
    private int port;
    @Autowired
    private WeChatAppletLoginClient weChatAppletLoginClient;
    @Autowired
    private AccessTokenRepository accessTokenRepository;

    /** 用 README 中的命令启动替身 (工作目录为项目根目录), 等它打印第一行; JVM 退出时停止 */
    @DynamicPropertySource
    static void startStub(final DynamicPropertyRegistry registry) throws Exception {
        // The supplier is read when the property is looked up, after this method has set stubUrl,
        // so registering first is fine.
        registry.add("stub", () -> stubUrl);
        // Later context loads re-register the property but reuse the running process.
        if (stub != null) {
            return;
        }
        int stubPort;
        // Port 0 lets the OS choose a free port; the socket is closed before the stub starts so
        // the stub can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            stubPort = socket.getLocalPort();
        }
        // Runs the stub with the running JDK's java launcher in single-file source mode, passing
        // the port as its only argument; its stderr goes to the test's own output.
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/WeChatApiStub.java", String.valueOf(stubPort)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // The blocking read keeps the context from starting while the stub cannot yet answer; if
        // the process dies first, readLine returns null and the check fails.
        assertThat(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine()).contains("listening");
        // Set only once the stub is up, and the supplier registered above returns it.
        stubUrl = "http://localhost:" + stubPort;
    }

    /** 应用的部分: 两个登录的用户, 安全配置, /me 和异常处理 */
    @Configuration
    @EnableAutoConfiguration
    @EnableWebConfig
    @EnableSpringSecurityConfig
    @EnableWeChatAppletLogin
    @EnableWeChatOpenPlatformLogin
    @Import({App.Security.class, App.LoginController.class, App.ExceptionHandler.class})
    static class App {

        @Bean
        UserDetailsService userDetailsService() {
            // Every username lookup throws, so only the two WeChat flows can sign a user in.
            return username -> {
                throw new UsernameNotFoundException(username);
            };
        }

        @Bean
        AppletUserDetailsService appletUserDetailsService() {
            // Wraps the applet user with its openId in both leading string slots, an empty string
            // next and no authorities.
            return user -> new UserInfo<>(user, user.getOpenId(), user.getOpenId(), "", AuthorityUtils.NO_AUTHORITIES);
        }

        @Bean
        OpenPlatformUserDetailsService openPlatformUserDetailsService() {
            // Same shape for the open-platform user, read through getOpenid.
            return user -> new UserInfo<>(user, user.getOpenid(), user.getOpenid(), "", AuthorityUtils.NO_AUTHORITIES);
        }

        static class Security extends AbstractWebSecurityConfigurerAdapter {
            @Override
            public UserDetailsService getUserDetailsService() {
                return null;
            }
        }

        @RestController
        static class LoginController extends DefaultLoginController<Object> {
            @Override
            protected Object loadUserByUsername(final String username) {
                // Ignores the username and returns the user object of the current login, so /me
                // shows the WeChat profile that both login tests look for.
                return SecurityUtils.getCurrentUser().getUser();
            }
        }

        @RestControllerAdvice
        static class ExceptionHandler extends DefaultGlobalExceptionHandler {
        }
    }

    @Test
    void appletLogin() throws Exception {
        // One cookie jar for the whole flow keeps code2Session and the later login calls in the
        // same server session.
        HttpClient browser = browser(HttpClient.Redirect.NEVER);
        // The stub's client-side login answers with a code plus the rawData, signature,
        // encryptedData and iv fields used below.
        Map<?, ?> wx = MAPPER.readValue(send(browser, get(stubUrl + "/wxa/login?appid=wxa-test")).body(), Map.class);
        assertThat(send(browser, post("/wechat/applet/code2Session", Map.of("code", wx.get("code")))).statusCode()).isEqualTo(200);

        // Prefixing "0" changes the signature, so the login must be refused with success false.
        Map<String, Object> form = Map.of("rawData", wx.get("rawData"), "signature", "0" + wx.get("signature"),
                "encryptedData", wx.get("encryptedData"), "iv", wx.get("iv"));
        HttpResponse<String> refused = send(browser, post("/wechat/applet/login", form));
        assertThat(refused.body()).contains("\"success\":false");

        form = Map.of("rawData", wx.get("rawData"), "signature", wx.get("signature"),
                "encryptedData", wx.get("encryptedData"), "iv", wx.get("iv"));
        assertThat(send(browser, post("/wechat/applet/login", form)).body()).contains("\"success\":true");
        // rawData is itself a JSON string, and its nickName is expected in the /me answer.
        Map<?, ?> rawData = MAPPER.readValue((String) wx.get("rawData"), Map.class);
        assertThat(send(browser, get("http://localhost:" + port + "/me")).body()).contains("\"nickName\":\"" + rawData.get("nickName"));

        // The test expects the second call to return the same token and the repository to hold it
        // under the applet appid wxa-test.
        String accessToken = weChatAppletLoginClient.getAccessToken();
        assertThat(weChatAppletLoginClient.getAccessToken()).isEqualTo(accessToken)
                .isEqualTo(accessTokenRepository.getAccessToken("wxa-test"));
    }

    @Test
    void openPlatformLogin() throws Exception {
        HttpClient browser = browser(HttpClient.Redirect.NEVER);
        // With redirects off, /authorize answers with a Location built from the qr-connect-url
        // template, carrying appid wx-test, the redirect URI and a state.
        String qrPage = location(send(browser, get("http://localhost:" + port + "/wechat/open-platform/authorize")));
        assertThat(qrPage).startsWith(stubUrl + "/connect/qrconnect?appid=wx-test&redirect_uri=").contains("&state=");
        // The stub's QR page redirects straight back to the app's login endpoint with a code and
        // the state.
        String callback = location(send(browser, get(qrPage)));
        assertThat(callback).startsWith("http://localhost:" + port + "/wechat/open-platform/login?code=");

        // For example, login?code=abc&state=xyz becomes login?code=abc&state=wrong, and the
        // mismatched state must fail.
        assertThat(send(browser, get(callback.replaceAll("state=[^&]+", "state=wrong"))).body()).contains("\"success\":false");
        // An unknown code fails too; both refused tries come before the real callback, which is
        // expected to stay usable after them.
        assertThat(send(browser, get(callback.replaceAll("code=[^&]+", "code=unknown"))).body()).contains("\"success\":false");
        assertThat(send(browser, get(callback)).body()).contains("\"success\":true");
        // Open-platform profiles use the key nickname, unlike the applet's nickName, and the name
        // is expected to begin with user-.
        assertThat(send(browser, get("http://localhost:" + port + "/me")).body()).contains("\"nickname\":\"user-");
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void loginApiUtils(final CapturedOutput output) throws Exception {
        // Asks the stub directly for a code through a redirect URI that is never called; only the
        // Location header is read.
        String callback = location(send(browser(HttpClient.Redirect.NEVER),
                get(stubUrl + "/connect/qrconnect?appid=wx-test&redirect_uri=http://localhost/cb&state=s")));
        AccessTokenResponse token = WeChatLoginApiUtils.getAccessToken(callback.replaceAll(".*code=([^&]+).*", "$1"));
        AccessTokenResponse refreshed = WeChatLoginApiUtils.refreshToken(token.getRefreshToken());
        // The refreshed access token must differ from the first one; auth must accept it and
        // reject "unknown" for the same openid.
        assertThat(refreshed.getAccessToken()).isNotEqualTo(token.getAccessToken());
        assertThat(WeChatLoginApiUtils.auth(refreshed.getAccessToken(), token.getOpenid())).isTrue();
        assertThat(WeChatLoginApiUtils.auth("unknown", token.getOpenid())).isFalse();
        // The user info fetched with the refreshed token must belong to the same openid.
        assertThat(WeChatLoginApiUtils.getUserInfo(refreshed.getAccessToken(), token.getOpenid()).getOpenid())
                .isEqualTo(token.getOpenid());
        // Neither the refresh token nor the refreshed access token may show up in anything printed
        // during these calls.
        assertThat(output).doesNotContain(token.getRefreshToken()).doesNotContain(refreshed.getAccessToken());
    }

    private static HttpClient browser(final HttpClient.Redirect redirect) {
        // Each client gets a fresh CookieManager, so tests never share sessions.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(redirect).build();
    }

    private static HttpRequest get(final String url) {
        return HttpRequest.newBuilder(URI.create(url)).build();
    }

    private HttpRequest post(final String path, final Map<String, Object> form) {
        // Values are URL-encoded as UTF-8 and keys are left as they are, so code "a b" becomes
        // code=a+b; pairs are joined with &.
        String body = form.entrySet().stream().map(e -> e.getKey() + "="
                + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        // Always targets the application on its random port, never the stub.
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
    }

    private static HttpResponse<String> send(final HttpClient client, final HttpRequest request) throws Exception {
        // Reads the whole body as a string; error statuses do not throw.
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String location(final HttpResponse<?> response) {
        // Throws NoSuchElementException when the response has no Location, failing the test at
        // that step.
        return response.headers().firstValue("Location").orElseThrow();
    }

}
