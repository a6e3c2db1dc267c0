/*
 * Base for login-related controllers, generic in the user type that subclasses load by username.
 * The login and logout handlers only give Swagger an operation to document. The captcha handler
 * renders a kaptcha image and stores its text in the HTTP session under the configured key. The
 * current-user endpoint reads the authenticated user from SecurityUtils and asks the subclass's
 * loadUserByUsername for the full record, while getRandomStr is a standalone helper for random
 * letter and digit strings.
 */
package org.syratra.boot.calkin.core.security.controller;

import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.util.Config;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.syratra.boot.calkin.core.enums.DefaultResultInfoEnum;
import org.syratra.boot.calkin.core.model.ResultInfo;
import org.syratra.boot.calkin.core.security.userdetails.UserInfo;
import org.syratra.boot.calkin.core.utils.SecurityUtils;
import org.syratra.boot.calkin.core.utils.SpringBeanUtils;

@Api(value = "用户登录", tags = "用户登录相关操作", description = "用户登录相关操作")
public abstract class DefaultLoginController<T> {

    /**
     * Checked with the concrete subclass's class loader when the controller is created;
     * handleRequest refuses to run when the kaptcha library is not on the classpath.
     */
    private final boolean kaptchaPresent = ClassUtils.isPresent(
            "com.google.code.kaptcha.util.Config", getClass().getClassLoader());

    /**
     * Logs under the base class name, even for subclasses.
     */
    private final Logger logger = LoggerFactory.getLogger(DefaultLoginController.class);

    /**
     * The parameters matter only for the generated docs; verifyCode is optional here and
     * rememberMe defaults to false.
     */
    @ApiOperation(value = "登录", notes = "登录")
    @RequestMapping(path = "${spring.extend.security.formLogin.loginProcessUrl:/login}", method = RequestMethod.POST)
    public ResultInfo<?> login4Swagger(@ApiParam("登录名") @RequestParam final String username,
                                       @ApiParam("密码") @RequestParam final String password,
                                       @ApiParam("验证码") @RequestParam(required = false) final String verifyCode,
                                       @ApiParam("是否记住我") @RequestParam(required = false, defaultValue = "false") final boolean rememberMe) {
        // 让Springfox对/login也生成API
        // 该方法由spring security拦截，所以不会在controller中走到这里
        return null;
    }

    /**
     * Mapped to GET here, while the reactive controller maps logout to POST.
     */
    @ApiOperation(value = "退出登录", notes = "退出登录")
    @RequestMapping(path = "${spring.extend.security.logout.logoutProcessUrl:/logout}", method = RequestMethod.GET)
    public ResultInfo<String> logout4Swagger() {
        // 让Springfox对/logout也生成API
        // 该方法由spring security拦截，所以不会在controller中走到这里
        return null;
    }

    /**
     * Both the kaptcha Producer and Config beans must be available. If either is missing, or the
     * library is absent, an UnsupportedOperationException is thrown before anything is written to
     * the response.
     */
    @ApiOperation(value = "获取登录验证码", notes = "获取登录验证码")
    @RequestMapping(path = "/kaptcha.jpg", method = RequestMethod.GET)
    public void handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        if (kaptchaPresent) {
            Producer captchaProducer = SpringBeanUtils.getBeanIfAvailable(Producer.class);
            Config config = SpringBeanUtils.getBeanIfAvailable(Config.class);
            if (captchaProducer != null && config != null) {
                response.setDateHeader("Expires", 0);
                response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
                response.addHeader("Cache-Control", "post-check=0, pre-check=0");
                response.setHeader("Pragma", "no-cache");
                response.setContentType("image/jpeg");
                String capText = captchaProducer.createText();
                logger.debug("验证码已生成");
                // getSession() creates a session when none exists. The text is stored before the
                // image is written, replacing any earlier value under the same key.
                HttpSession session = request.getSession();
                session.setAttribute(config.getSessionKey(), capText);

                BufferedImage bi = captchaProducer.createImage(capText);
                // try-with-resources closes the response stream once the JPEG has been written.
                try (ServletOutputStream out = response.getOutputStream()) {
                    ImageIO.write(bi, "jpg", out);
                    out.flush();
                }
            } else {
                throw new UnsupportedOperationException("captchaProducer or config is null");
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @ApiOperation(value = "获取当前登录用户信息", notes = "获取当前登录用户信息")
    @RequestMapping(path = "me", method = RequestMethod.GET)
    public ResultInfo<T> getCurrentUserInfo() {
        // The current user is read before building, and the supplier passed to dataSupplier calls
        // loadUserByUsername only when one is present; with no logged-in user the result is still
        // COMMON_SUCCESS carrying null.
        UserInfo u = SecurityUtils.getCurrentUser();
        return ResultInfo.builder(DefaultResultInfoEnum.COMMON_SUCCESS).dataSupplier(() -> {
            T user = null;
            if (u != null) {
                user = loadUserByUsername(u.getUsername());
            }
            return user;
        }).build();
    }

    /**
     * Subclasses map a username to their own user type; the returned object becomes the data of
     * the me endpoint.
     */
    protected abstract T loadUserByUsername(String username);

    @ApiOperation(value = "更新当前登录用户信息", notes = "更新当前登录用户信息")
    @RequestMapping(path = "updateMeInfo", method = RequestMethod.PUT)
    public ResultInfo<String> updateMeInfo() {
        // Refreshes the stored authentication of the current user through SecurityUtils before
        // answering with common success.
        SecurityUtils.updateMeAuthentication();
        return ResultInfo.commonSuccess();
    }

    /**
     * Type 0 gives digits, 2 gives lowercase letters, and any other value mixes both. The range
     * 123..132 sits just past 'z' and is folded onto '0'..'9'. Example: mixed mode draws from
     * 97..132, and a draw of 125 becomes '0' + (125 - 122 - 1) = '2'.
     */
    public static String getRandomStr(final int length, final int type) {
        String str = "";
        int beginChar = 97;
        int endChar = 122;
        if (type == 0) {
            // 数字
            beginChar = 123;
            endChar = 132;
        } else if (type == 2) {
            // 字符
            beginChar = 97;
            endChar = 122;
        } else {
            // 字符和数字混合
            beginChar = 97;
            endChar = 132;
        }
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            // nextInt(end - begin + 1) makes both ends inclusive, so digit mode has 10 outcomes
            // and letter mode 26.
            int tmp = beginChar + random.nextInt(endChar - beginChar + 1);
            // 超出'z'的部分映射为数字
            if (tmp > 'z') {
                tmp = '0' + (tmp - 'z' - 1);
            }
            // Built by concatenation; a length of zero or less skips the loop and returns an empty
            // string.
            str += (char) tmp;
        }
        return str;
    }

}
